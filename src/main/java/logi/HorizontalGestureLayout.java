package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import logi.util.HorizontalGestureDetector;

/**
 * HorizontalGestureLayout
 * <p>
 * Extends the SizableRelativeLayout to include the ability to receive HORIZONTAL Gesture Events (i.e. Swipes) and,
 * based on the Event type (and distance), dispatch the event using an HGestureListener
 */
public class HorizontalGestureLayout extends SizableRelativeLayout {

    private HorizontalGestureDetector hgDetector = null;


    /***************************
     * Initialization
     ***************************/
    public HorizontalGestureLayout(Context context) {
        super(context);
    }

    public HorizontalGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalGestureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Set or reset the HGestureListener used by this View to call back to Gesture Events
     */
    public void setGestureListener(HorizontalGestureDetector.HGestureListener lstner) {
        // A null listener drops the detector, so touches fall back to the default handling.
        if (lstner == null) {
            hgDetector = null;
        } else {
            // A new detector is built on every call, so any gesture in progress is forgotten.
            hgDetector = new HorizontalGestureDetector(getContext(), lstner);
        }
    }

    /**
     * Handles Touch Event and, if Horizontal Gesture Listener is set, translates the Touch Event to a
     * Horizontal Gesture Event and dispatches that
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a detector is set, super.onTouchEvent is never called, so the layout's own touch
        // handling does not run.
        return (hgDetector != null) ? hgDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

}
