package logi.util;

import android.content.Context;

/**
 * Horizontal drag detector (always strict, see AxisGestureDetector): reports the touch-down
 * point, each horizontal scroll position, a cancel when the finger goes vertical, and the end of
 * the gesture.
 */
public class HorizontalGestureDetector extends AxisGestureDetector {

    private final HGestureListener listener;

    public HorizontalGestureDetector(Context context, HGestureListener listener) {
        super(context, false);
        this.listener = listener;
    }

    @Override
    boolean down(int x, int y) {
        return listener.onDown(x, y);
    }

    @Override
    boolean scroll(int startPos, int pos) {
        return listener.onHScroll(startPos, pos);
    }

    @Override
    void scrollCancel(int startPos, int lastPos) {
        listener.onHScrollCancel(startPos, lastPos);
    }

    @Override
    void complete(int startPos, int x, int y, boolean towardStart, boolean cancelScroll) {
        listener.onComplete(startPos, x, y, towardStart, cancelScroll);
    }

    public interface HGestureListener {

        /**
         * Touch-down point. Returning false ignores the rest of the gesture.
         */
        boolean onDown(int x, int y);

        /**
         * The finger is at x, having started at startX.
         */
        boolean onHScroll(int startX, int x);

        /**
         * The gesture turned vertical or was cancelled; lastX is the last scrolled x, which the
         * gesture keeps from now on.
         */
        void onHScrollCancel(int startX, int lastX);

        /**
         * The finger lifted (or the gesture was cancelled) at x, y. isLeft: it ended moving left.
         * cancelScroll: the scroll was cancelled, and x is the last scrolled x.
         */
        void onComplete(int startX, int x, int y, boolean isLeft, boolean cancelScroll);
    }
}
