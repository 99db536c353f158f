/*
 * Turns touches on a layout holding a temperature palette above a colour palette into colour
 * samples reported through a six-method listener. On press, the touch listener snapshots the
 * touched layout into a bitmap, reused while its size holds, clamps the touch point inside it and
 * reads the pixel there. Rows from the top down to the temperature palette's height go to the
 * temperature callbacks, and rows below go to the colour callbacks. Each region gets a starting,
 * changing and changed call for press, move and release. Move and release reuse the sizes and
 * bitmap captured on press, so a press must come first.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.controlView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnovia.brownie.R;

public class ColorTempCustomView extends LinearLayout {

    private static final String TAG = "ColorTempCustomView";
    private View mContainer;
    Drawable colorIndicator = null;
    Bitmap colorPalette = null;
    private LinearLayout mColorSelectorView1;
    private OnColorChangeListener mListener;
    private ImageView colorControlLayout;
    private ImageView tempControlLayout;

    public ColorTempCustomView(Context context) {
        super(context);
    }

    public ColorTempCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorTempCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor enables drawing, but the press handler also turns it on for views
        // built through the other two.
        setWillNotDraw(false);
    }

    public void initView(View container, final OnColorChangeListener listner) {
        this.mContainer = container;
        this.mListener = listner;

        mColorSelectorView1 = (LinearLayout) container.findViewById(R.id.light_ddc_color_temp_view);
        colorControlLayout = (ImageView) mContainer.findViewById(R.id.light_ddc_color_palette);
        tempControlLayout = (ImageView) mContainer.findViewById(R.id.light_ddc_temperature_palette);

        mColorSelectorView1.setOnTouchListener(new OnTouchListener() {
            // These are fields of the listener itself, so values measured on press persist across
            // the following move and release events.
            int x, y, pixel, colorHeight, tempHeight, colorWidth;

            @Override public boolean onTouch(View v, MotionEvent event) {
                x = (int) event.getX();
                y = (int) event.getY();
                // Only the lower bounds are clamped here, and the upper bounds are clamped per
                // action against the view size.
                if (y < 0) {
                    y = 0;
                }

                if (x < 0) {
                    x = 0;
                }

                // getActionMasked strips the pointer index, so secondary pointer presses and
                // releases fall through to the default branch.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ColorTempCustomView.this.setWillNotDraw(false);
                        // The temperature palette height is the boundary between the two regions.
                        tempHeight = tempControlLayout.getHeight();
                        colorHeight = v.getHeight();
                        colorWidth = v.getWidth();
                        // The palette snapshot is taken on the first press and then cached. It is
                        // retaken on a press when the view size has changed, and getColorAt
                        // replaces it as well.
                        if (colorPalette == null || colorPalette.getWidth() != colorWidth
                                || colorPalette.getHeight() != colorHeight)
                            colorPalette = getBitmapFromView(v);

                        // Clamping to size minus one keeps getPixel inside the bitmap, so a touch
                        // at x 500 on a 480-wide view reads column 479.
                        if (x >= colorWidth)
                            x = colorWidth - 1;

                        if (y >= colorHeight)
                            y = colorHeight - 1;

                        pixel = colorPalette.getPixel(x, y);

                        // The boundary row belongs to the temperature region: with tempHeight 100,
                        // y 100 is temperature and y 101 is colour.
                        if (tempHeight >= y)
                            mListener.onTempChangeStarting(v, x, y, pixel);
                        else
                            mListener.onColorChangeStarting(v, x, y, pixel);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Uses the width, height and bitmap stored on the last press.
                        if (x >= colorWidth)
                            x = colorWidth - 1;

                        if (y >= colorHeight)
                            y = colorHeight - 1;

                        pixel = colorPalette.getPixel(x, y);

                        if (tempHeight >= y)
                            mListener.onTempChanging(v, x, y, pixel);
                        else
                            mListener.onColorChanging(v, x, y, pixel);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (x >= colorWidth)
                            x = colorWidth - 1;

                        if (y >= colorHeight)
                            y = colorHeight - 1;

                        pixel = colorPalette.getPixel(x, y);

                        // The region is chosen again at release, so the final report can go to a
                        // different region than the one where the press started.
                        if (tempHeight >= y)
                            mListener.onTempChanged(v, x, y, pixel);
                        else
                            mListener.onColorChanged(v, x, y, pixel);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    public Bitmap getBitmapFromView(View view) {
        // Sized from the measured size, and Bitmap.createBitmap throws if either dimension is
        // zero, so the view must already be laid out.
        Bitmap resultBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Drawable bgDrawable = view.getBackground();
        // The background, or white when there is none, is painted first, so transparent areas of
        // the view sample as that colour.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return resultBitmap;
    }

    public int getColorAt(int x, int y) {
        // Replaces the cached snapshot, so later move and release events sample this new one. x
        // and y are not clamped and must lie inside the view.
        colorPalette = getBitmapFromView(mColorSelectorView1);
        return (colorPalette.getPixel(x, y));
    }

    /**
     * Each handled touch phase calls exactly one of these, chosen by region, and color is the ARGB
     * pixel sampled at x and y.
     */
    public interface OnColorChangeListener {
        void onColorChangeStarting(View seekView, int x, int y, int color);
        void onColorChanging(View seekView, int x, int y, int color);
        void onColorChanged(View seekView, int x, int y, int color);
        void onTempChangeStarting(View seekView, int x, int y, int color);
        void onTempChanging(View seekView, int x, int y, int color);
        void onTempChanged(View seekView, int x, int y, int color);
    }
}
