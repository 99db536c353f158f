package logi.util;

import android.content.Context;

/**
 * Vertical drag detector: reports the touch-down point, each vertical scroll position, a cancel
 * when the finger goes horizontal (strict mode only, see AxisGestureDetector), and the end of the
 * gesture.
 */
public class VerticalGestureDetector extends AxisGestureDetector {

    private final VGestureListener listener;

    public VerticalGestureDetector(Context context, VGestureListener listener) {
        super(context, true);
        this.listener = listener;
    }

    /**
     * Strict mode is on by default. Off, every move is a vertical scroll and horizontal movement
     * never cancels it.
     */
    public void setStrictMode(boolean strictMode) {
        setStrict(strictMode);
    }

    @Override
    boolean down(int x, int y) {
        return listener.onDown(x, y);
    }

    @Override
    boolean scroll(int startPos, int pos) {
        return listener.onVScroll(startPos, pos);
    }

    @Override
    void scrollCancel(int startPos, int lastPos) {
        listener.onVScrollCancel(startPos, lastPos);
    }

    @Override
    void complete(int startPos, int x, int y, boolean towardStart, boolean cancelScroll) {
        listener.onComplete(startPos, x, y, towardStart, cancelScroll);
    }

    public interface VGestureListener {

        /**
         * Touch-down point. Returning false ignores the rest of the gesture.
         */
        boolean onDown(int x, int y);

        /**
         * The finger is at y, having started at startY.
         */
        boolean onVScroll(int startY, int y);

        /**
         * The gesture turned horizontal or was cancelled; lastY is the last scrolled y, which the
         * gesture keeps from now on.
         */
        void onVScrollCancel(int startY, int lastY);

        /**
         * The finger lifted (or the gesture was cancelled) at x, y. isUp: it ended moving up.
         * cancelScroll: the scroll was cancelled, and y is the last scrolled y.
         */
        void onComplete(int startY, int x, int y, boolean isUp, boolean cancelScroll);
    }
}
