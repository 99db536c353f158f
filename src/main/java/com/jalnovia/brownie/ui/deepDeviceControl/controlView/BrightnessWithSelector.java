/*
 * Draws a selector icon over an image view to mark a brightness position on the vertical axis of a
 * separate selector image found in a container. initView must run first. It binds that image and
 * decodes the icon. It records the image size after the first completed layout and installs a
 * touch listener that moves the stored y, redraws, and reports the position on release.
 * setBrightness maps a 0–255 level to y by scaling with the image height, and onDraw centres the
 * icon horizontally on that width at y.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.controlView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.jalnovia.brownie.R;

//This custom view have color selector and brightness selector in it
public class BrightnessWithSelector extends ImageView {
    /**
     * Set in initView and called only when a touch is released.
     */
    OnColorChangeListener mListener;
    /**
     * Icon position in pixels of the selector image. y is rewritten by setBrightness, by layout
     * and by touches, while x is only read in this class.
     */
    int x, y;
    private int mColorWidth;
    private int mColorHeight;
    private int mBrightness;
    ImageView mColorSelectorView;
    View mContainer;
    Bitmap mColorIcon = null;
    private int mGradientWidth;

    public BrightnessWithSelector(Context context) {
        super(context);
    }

    public BrightnessWithSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightnessWithSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mColorIcon != null) {
            int myWidth = mColorIcon.getWidth();
            int myHeight = mColorIcon.getHeight();
            // When this exact pair matches, the icon's left edge goes at mid-width. Otherwise it
            // is offset by half its width and height so its centre sits on (mid-width, y).
            if (this.x == mColorWidth / 2 && this.y == 0) {
                // Top Center orientation (x,y)
                canvas.drawBitmap(mColorIcon, mColorWidth / 2, this.y, null);
            } else {
                // Center center orientation
                canvas.drawBitmap(mColorIcon, mColorWidth / 2 + (-myWidth / 2), this.y + (-myHeight / 2), null);
            }
        }
    }

    public void initView(View container, OnColorChangeListener listner) {
        this.mListener = listner;
        this.mContainer = container;
        mColorSelectorView = (ImageView) container.findViewById(R.id.light_ddc_brightness_selector);
        mColorIcon = BitmapFactory.decodeResource(this.getContext().getResources(), (R.drawable.color_selector));
        mColorSelectorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mColorSelectorView.getViewTreeObserver().isAlive()) {
                    mColorWidth = mColorSelectorView.getMeasuredWidth();
                    mColorHeight = mColorSelectorView.getMeasuredHeight();
                    // Recomputed here because setBrightness may have run before measurement, when
                    // the height was still 0. With height 400 and brightness 128, 51200 / 255
                    // truncates to y = 200.
                    y = mBrightness * mColorSelectorView.getMeasuredHeight() / 255;
                    // Removing the listener keeps only the first completed layout's sizes, so
                    // later size changes are not picked up.
                    mColorSelectorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mColorSelectorView.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                //Brightness
                y = (int) event.getY();

                // Touches above the image put y at half the icon height rather than 0, and touches
                // below it clamp to the recorded image height.
                if (y < 0) {
                    y = getColorSelectorImageHeight();
                } else if (y > mColorHeight) {
                    y = mColorHeight;
                }

                switch (event.getAction()) {
                    // No break: a press enables drawing on this view and then falls into the move
                    // case, so both redraw.
                    case MotionEvent.ACTION_DOWN:
                        BrightnessWithSelector.this.setWillNotDraw(false);
                    case MotionEvent.ACTION_MOVE:
                        BrightnessWithSelector.this.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only the release reports the position, so dragging redraws without
                        // notifying.
                        mListener.brightnessChanged(v, x, y);
                        BrightnessWithSelector.this.invalidate();
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps the move and up events coming to this listener.
                return true;
            }
        });
    }

    public void setBrightness(int bright) {
        mBrightness = bright;
        // Requires initView first, since it reads the selector image. Multiplying before dividing
        // keeps precision in integer math.
        y = mBrightness * mColorSelectorView.getMeasuredHeight() / 255;
        invalidate();
    }

    public int getColorSelectorImageHeight() {
        // Half the decoded icon height, rounded, so a 31-pixel icon gives 16. Requires initView to
        // have decoded the icon.
        return Math.round(mColorIcon.getHeight() / 2.0F);
    }

    public interface OnColorChangeListener {
        public void brightnessChanged(View seekView, int x, int y);
    }
}
