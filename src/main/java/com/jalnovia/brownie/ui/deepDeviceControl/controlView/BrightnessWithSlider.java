/*
 * Draws a 10-pixel white vertical bar over this layout to mark a horizontal brightness position.
 * initView binds the slider view from the container and enables drawing. After the first completed
 * layout it records the slider height, the drawable layout width and a starting x derived from the
 * stored brightness. Touch moves and releases passing through this layout move the bar without
 * being consumed, and a release also notifies the listener given to initView. setBrightness scales
 * a 0–255 level to x across the slider width.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.controlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.util.SeekAnim;

public class BrightnessWithSlider extends RelativeLayout {
    private int y;
    private int x;
    private RelativeLayout mdrawableLayout;
    private View mContainer;
    int mDrawableLayoutWidth;
    int mPowerWidth;
    /**
     * Listener from initView, notified on each release seen by onInterceptTouchEvent.
     */
    private SeekAnim.OnSeekListener mListner;
    private SeekAnim mSeekAnim;
    /**
     * Height of every drawn bar, taken from the slider view once measured.
     */
    private int mContainerHeight;
    private View view;
    private ImageView powerView;
    private Paint mPaint;
    int mBrightness;

    public BrightnessWithSlider(Context context) {
        super(context);
    }

    public BrightnessWithSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightnessWithSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initView(View container, SeekAnim.OnSeekListener listner) {
        // A layout group skips onDraw by default, so this is needed for the bar to appear.
        setWillNotDraw(false);
        this.mContainer = container;
        view = container.findViewById(R.id.light_ddc_brightness_slider);
        this.mListner = listner;
        new SeekAnim.OnSeekListener() {
            @Override public void onSeekProgress(View seekView, int x, int y) {

            }

            @Override public void onSeekComplete(View seekView, int x, int y) {
                mListner.onSeekComplete(seekView, x, y);
                BrightnessWithSlider.this.x = x;
                BrightnessWithSlider.this.y = y;
                BrightnessWithSlider.this.invalidate();
            }

            @Override public void onSeekStarted(View seekView, int x, int y) {
                mSeekAnim.setColor(0xff49A8A8);
                mSeekAnim.setAlphaInverse(true);
                mSeekAnim.setNoAlpha(false);
                mSeekAnim.drawText(false);
                mSeekAnim.setIcon(false);
            }

            @Override public boolean isSeekInProgress() {
                return false;
            }

            @Override public void setPendingRequest(boolean isOperationPending) {

            }
        };

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getViewTreeObserver().isAlive()) {
                    // Reading sizes here rather than in initView means they come from a measured
                    // layout. The x computed next recovers a setBrightness call made before
                    // measurement, when the width was 0.
                    mContainerHeight = view.getMeasuredHeight();
                    mdrawableLayout = (RelativeLayout) mContainer.findViewById(R.id.light_ddc_drawableLayout);
                    mDrawableLayoutWidth = mdrawableLayout.getMeasuredWidth();
                    //Initialising Slider Position
                    x = mBrightness * view.getMeasuredWidth() / 255;
                    // Removing the listener keeps only the first completed layout's values, so
                    // later resizes leave them unchanged.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // The paint is created last, and onDraw draws nothing until it exists, so the view stays
        // blank if initView was never called.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint != null) {
            mPaint.setColor(Color.parseColor("#ffffff"));
            //Custom indictor to indicate the slider position
            if (x < -1 || y < -1) {
                canvas.drawRect(0, 0, 10, mContainerHeight, mPaint);
            } else if (x > mDrawableLayoutWidth) {
                canvas.drawRect(mDrawableLayoutWidth - 10, 0, mDrawableLayoutWidth, mContainerHeight, mPaint);
            } else {
                canvas.drawRect(x, 0, x + 10, mContainerHeight, mPaint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Presses are ignored, so the bar moves only once the finger drags or lifts.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            x = (int) ev.getX();
            y = (int) ev.getY();
            if (ev.getAction() == MotionEvent.ACTION_UP)
                mListner.onSeekComplete(view, x, y);
            invalidate();
        }
        // Returning the parent's result leaves the children to receive the gesture normally, and
        // this method only observes it.
        return super.onInterceptTouchEvent(ev);
    }

    public void setBrightness(int bright) {
        mBrightness = bright;
        // Requires initView first, since it reads the slider view. With width 510 and brightness
        // 128, x becomes 256.
        x = mBrightness * view.getMeasuredWidth() / 255;
        invalidate();
    }
}
