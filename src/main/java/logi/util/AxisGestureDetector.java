package logi.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into single-axis gesture calls; shared by HorizontalGestureDetector and
 * VerticalGestureDetector. Positions are view coordinates in pixels.
 * <p>
 * In strict mode (the default) a scroll starts only once the finger has moved more than the
 * touch slop along the axis; if it first moves further across the axis than along it, the scroll
 * is cancelled for the rest of the gesture. Without strict mode every move is a scroll. A
 * cancelled scroll, and ACTION_CANCEL, freeze the axis position at the last scrolled one.
 */
abstract class AxisGestureDetector {

    private final boolean vertical;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private boolean strictMode = true;

    private boolean tracking = false;
    private boolean scrolling = false;
    private boolean cancelled = false;
    private int startPos;
    private int startCross;
    private int lastPos;

    AxisGestureDetector(Context context, boolean vertical) {
        this.vertical = vertical;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    void setStrict(boolean strict) {
        strictMode = strict;
    }

    abstract boolean down(int x, int y);

    abstract boolean scroll(int startPos, int pos);

    abstract void scrollCancel(int startPos, int lastPos);

    abstract void complete(int startPos, int x, int y, boolean towardStart, boolean cancelScroll);

    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int pos = vertical ? y : x;
        int cross = vertical ? x : y;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPos = pos;
                lastPos = pos;
                startCross = cross;
                scrolling = !strictMode;
                cancelled = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                tracking = down(x, y);
                return tracking;

            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                velocityTracker.addMovement(event);
                if (cancelled) {
                    return true;
                }
                if (!scrolling) {
                    int along = Math.abs(pos - startPos);
                    int across = Math.abs(cross - startCross);
                    if (across > touchSlop && across > along) {
                        cancelled = true;
                        scrollCancel(startPos, lastPos);
                        return true;
                    }
                    if (along <= touchSlop) {
                        return true;
                    }
                    scrolling = true;
                }
                lastPos = pos;
                return scroll(startPos, pos);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && !cancelled) {
                    cancelled = true;
                    scrollCancel(startPos, lastPos);
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;

                int endPos = cancelled ? lastPos : pos;
                // A fling decides the direction by its velocity, a slow release by the distance.
                boolean towardStart = (Math.abs(velocity) >= minFlingVelocity) ? velocity < 0 : endPos < startPos;
                complete(startPos, vertical ? x : endPos, vertical ? endPos : y, towardStart, cancelled);
                return true;

            default:
                return tracking;
        }
    }
}
