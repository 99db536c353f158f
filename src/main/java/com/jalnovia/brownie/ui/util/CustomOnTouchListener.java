/*
 * Turns raw touch events on a list item into click, long-press, left-swipe and delete callbacks on
 * an ITouchCallback. ACTION_DOWN asks the callback whether to take the gesture, starts a velocity
 * tracker and schedules a long-press check; moving outside the touch slop before it fires cancels
 * that check. Once the callback accepts the long press, leftward moves report the swipe distance,
 * and ACTION_UP decides whether the swipe was far or fast enough to delete. Both UP and CANCEL
 * clear the per-gesture state and reset the item.
 */
package com.jalnovia.brownie.ui.util;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalnovia.brownie.R;

public class CustomOnTouchListener implements View.OnTouchListener {
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private boolean shouldHandleLongPress;
    /**
     * Returned from every event; set at ACTION_DOWN by onItemGesture and overwritten by the
     * long-press result.
     */
    private boolean retVal = true;
    /**
     * Leftward distance in pixels beyond which releasing a swipe deletes the item.
     */
    private int deleteWidth;
    private ITouchCallback callback;
    private View view;
    private int downX, swipeX;
    private int downY;
    private VelocityTracker velocityTracker;
    /**
     * Created lazily at ACTION_DOWN and nulled at the end of each gesture.
     */
    private Runnable pendingCheckForLongPress;

    public CustomOnTouchListener(View view) {
        this.view = view;
        // Reads the delete threshold from a dimension resource; the other constructor takes it in
        // pixels.
        deleteWidth = (int) view.getResources().getDimension(R.dimen.instruction_view_delete_width);
    }

    public CustomOnTouchListener(View view, int deleteWidth) {
        this.view = view;
        this.deleteWidth = deleteWidth;
    }

    public void setCallback(ITouchCallback callback) {
        this.callback = callback;
    }


    @Override
    public boolean onTouch(final View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (callback != null) {
                    // When the callback declines, false is returned before the tracker is started,
                    // so any later MOVE, UP or CANCEL finds a null tracker and does nothing.
                    retVal = callback.onItemGesture((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (!retVal) {
                        return retVal;
                    }
                } else{
                    retVal = true;
                }

                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);

                ViewConfiguration vc = ViewConfiguration.get(v.getContext());
                slop = vc.getScaledTouchSlop();
                // The platform minimum is multiplied by 16 so only a fast flick counts; for
                // example a scaled minimum of 50 px/s becomes 800 px/s.
                minFlingVelocity = (vc.getScaledMinimumFlingVelocity()) * 16;
                maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
                downX = (int) motionEvent.getRawX();
                downY = (int) motionEvent.getRawY();
                swipeX = (int) motionEvent.getRawX();

                if (pendingCheckForLongPress == null) {
                    pendingCheckForLongPress = new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // The callback's answer sets both flags, so a refused long press
                                // leaves swiping off and makes the listener return false from then
                                // on.
                                shouldHandleLongPress = retVal = callback.onItemLongClick();
                            }
                        }
                    };
                }
                shouldHandleLongPress = false;
                // The check runs after the platform long-press timeout unless a move or release
                // removes it first.
                v.postDelayed(pendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                int currentX = (int) motionEvent.getRawX();
                int currentY = (int) motionEvent.getRawY();
                if (shouldHandleLongPress) {
                    // This is currentX - downX, negative for a leftward move; for example down at
                    // 300 and current at 220 reports -80.
                    int deltaX = -(downX - currentX);
                    swipeX = deltaX;
                    // only swipes to the left are reported
                    if (deltaX < 0) {
                        if (callback != null) {
                            callback.onItemSwiped(deltaX);
                        }
                    }
                } else if (currentX < downX - slop || currentX >= downX + slop
                        || currentY < downY - slop || currentY >= downY + slop) {
                    if (pendingCheckForLongPress != null) {
                        v.removeCallbacks(pendingCheckForLongPress);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // The pending check is removed only if the long press has not been reached; the
                // reset animates only when swiping was active.
                if (!shouldHandleLongPress && pendingCheckForLongPress != null) {
                    v.removeCallbacks(pendingCheckForLongPress);
                }
                if (callback != null) {
                    callback.onItemReset(shouldHandleLongPress);
                }
                pendingCheckForLongPress = null;
                shouldHandleLongPress = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                downX = 0;
                downY = 0;
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                boolean isDeleting = false;
                if (shouldHandleLongPress) {
                    // Here the sign is reversed, so a leftward swipe gives a positive deltaX and
                    // only those can delete.
                    float deltaX = downX - motionEvent.getRawX();
                    if (deltaX > 0) {
                        velocityTracker.addMovement(motionEvent);
                        // Velocity in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float absVelocityX = Math.abs(velocityX);
                        boolean dismiss = false;
                        // Any one rule deletes: past half the view width, past deleteWidth, or a
                        // leftward fling within the velocity range; with width 1000 and
                        // deleteWidth 200, a 250 px drag deletes by the second rule.
                        if (Math.abs(deltaX) > view.getWidth() / 2) {
                            dismiss = true;
                        } else if (Math.abs(deltaX) > deleteWidth) {
                            dismiss = true;
                        } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                                && (velocityX < 0) == (deltaX > 0)) {
                            dismiss = true;
                        }
                        if (dismiss) {
                            isDeleting = true;
                            if (callback != null) {
                                callback.onItemDelete();
                            }
                        }
                    }
                } else {
                    // A release without an accepted long press counts as a click.
                    if (pendingCheckForLongPress != null) {
                        v.removeCallbacks(pendingCheckForLongPress);
                    }
                    if (callback != null) {
                        callback.onItemClick();
                    }
                }
                pendingCheckForLongPress = null;
                shouldHandleLongPress = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                downX = 0;
                downY = 0;
                // A deleted item is not reset here; every other release resets it with animation.
                if(!isDeleting){
                    if (callback != null) {
                        callback.onItemReset(true);
                    }
                }
            }
            break;
        }

        return retVal;
    }

    /**
     * onItemGesture decides at ACTION_DOWN whether to take the gesture, and onItemLongClick
     * decides whether swiping is enabled.
     */
    public interface ITouchCallback {
        boolean onItemGesture(int x, int y);

        boolean onItemLongClick();

        void onItemReset(boolean withAnimation);

        void onItemSwiped(int deltaX);

        void onItemClick();

        void onItemDelete();
    }
}
