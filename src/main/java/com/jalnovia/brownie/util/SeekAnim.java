/*
 * Runs a seek gesture on a view: a long press starts it, later moves track the finger
 * horizontally, and release or cancel ends it. The gesture detector's long press marks the seek
 * running, stops the parent from intercepting, brings the view to the front and paints the chosen
 * background color. Moves inside the offset bounds set the alpha from the finger's position and
 * record a dirty strip. The end restores transparency, notifies the OnSeekListener, and 100 ms
 * later moves the view back to the bottom of its parent's child order.
 */
package com.jalnovia.brownie.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SeekAnim extends View {

    /**
     * Last touch position, set to -1 once a seek ends.
     */
    private float mX, mY;
    private Paint mPaint;
    private float mOffset;
    private boolean mIsRunning;
    private boolean mDrawText;
    /**
     * True from every constructor, so by default alpha falls as the finger moves right.
     */
    private boolean mAlphaInverse;
    private boolean mNoAlpha;

    private GestureDetector mGestureDetector;
    private View mTargetView;
    private int mColor;
    private StringBuffer mText;
    private boolean mDrawIocn;

    public interface OnSeekListener {
        public void onSeekStarted(View view, int x, int y);
        public void onSeekProgress(View view, int x, int y);
        public void onSeekComplete(View view, int x, int y);
        public boolean isSeekInProgress();
        public void setPendingRequest(boolean isPendingRequest);
    }

    private OnSeekListener mListener;
    /**
     * Picks black text instead of white, but is only read when drawText first creates the paint.
     */
    Boolean lightBg = false;

    public SeekAnim(Context context) {
        super(context);
        mAlphaInverse = true;
        init();
    }

    public SeekAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAlphaInverse = true;
        init();
    }

    public SeekAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAlphaInverse = true;
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new SeekGesture());
        // Long press must stay enabled because onLongPress is the only place a seek starts.
        mGestureDetector.setIsLongpressEnabled(true);
        mDirtyArea = new Rect();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // The 4 dp stroke width also sets the width of the dirty strip in invalidateView.
        mPaint.setStrokeWidth(Utils.dpToPixels(4.0F));
        mPaint.setColor(Color.WHITE);
    }

    private class SeekGesture extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            mIsRunning = true;
            // Keeps a scrolling parent from taking the MOVE events during the seek; onEnd releases
            // this again.
            getParent().requestDisallowInterceptTouchEvent(true);
            mX = e.getX();
            mY = e.getY();
            if (mListener != null) {
                mListener.onSeekStarted(mTargetView, (int) mX, (int) mY);
            }
            // The width captured at the start is used for the percent and the edge bounds for the
            // whole seek.
            mViewWidth = getWidth();
            bringToFront();
            requestLayout();
            invalidate();
            invalidateView(mX, mY);
            setBackgroundColor(mColor);
            super.onLongPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so it can time the long press, and ACTION_DOWN
        // returns true so this view keeps receiving the gesture.
        mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Until the long press fires, events get the default View handling.
        if (!mIsRunning)
            return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                onEnd();
                break;
            case MotionEvent.ACTION_UP:
                onEnd();
                break;
            case MotionEvent.ACTION_MOVE:
                mX = event.getX();
                mY = event.getY();
                // Moves closer than mOffset to either edge skip the update, so alpha keeps its
                // last value there.
                if (mX < mOffset || mX > mViewWidth - mOffset)
                    break;
                invalidateView(mX, mY);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void onEnd() {
        invalidate();
        mIsRunning = false;
        setBackgroundColor(Color.TRANSPARENT);
        if (mListener != null) {
            mListener.onSeekComplete(mTargetView, (int) mX, (int) mY);
        }
        mX = -1;
        mY = -1;
        getParent().requestDisallowInterceptTouchEvent(false);
        reset();
        // Removing and re-adding at index 0 puts the view behind its siblings again, undoing
        // bringToFront; the parent must be a ViewGroup.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                parent.removeView(SeekAnim.this);
                parent.addView(SeekAnim.this, 0);
                invalidate();
            }
        }, 100);

    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void invalidateView(float x, float y) {
        // With offset 0 and width 400, x = 100 gives 0.25, so inverse alpha is 0.75 and plain
        // alpha 0.25.
        float percent = (x - mOffset) / (mViewWidth - mOffset);
        if (!mNoAlpha) {
            if (!mAlphaInverse)
                setAlpha(percent);
            else
                setAlpha(1 - percent);
        }
        // The strip spans from x over one stroke width and the full height between top and bottom.
        mDirtyArea.set((int) x, getTop(), (int) (x + mPaint.getStrokeWidth()), getBottom());
        invalidate();
    }

    private Rect mDirtyArea;
    private int mViewWidth;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The value goes straight to setBackgroundColor during a seek, so it is a color value, not a
     * resource id.
     */
    public void setColor(int colorId) {
        mColor = colorId;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        mListener = listener;
    }

    public void setAlphaInverse(boolean inverse) {
        mAlphaInverse = inverse;
    }

    private TextPaint mTextPaint;

    /**
     * The paint is built once on the first call, so later changes to lightBg do not recolor it.
     */
    public void drawText(boolean draw) {
        mDrawText = draw;
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
            mTextPaint.setAntiAlias(true);
            if (lightBg) {
                mTextPaint.setColor(Color.BLACK);
            } else {
                mTextPaint.setColor(Color.WHITE);
            }
        }
    }

    /**
     * One buffer is reused and its contents replaced on each call.
     */
    public void setText(String name) {
        if (mText == null) {
            mText = new StringBuffer();
        }
        mText.setLength(0);
        mText.append(name);
    }

    public void setNoAlpha(boolean noAlpha) {
        mNoAlpha = noAlpha;
    }

    public float getOffset() {
        return mOffset;
    }

    public void setIcon(boolean input) {
        mDrawIocn = input;
    }

    /**
     * Called at the end of every seek, so text and icon must be switched on again for the next
     * one.
     */
    public void reset() {
        mDrawText = false;
        mDrawIocn = false;
    }

    /**
     * Returning false lets the platform apply alpha without an offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

}
