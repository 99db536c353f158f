/*
 * Drives drag-and-drop on a RecyclerView grid of buttons through one shared instance. While a drag
 * is held near the top or bottom edge, it auto-scrolls the list. On drop, it finds the button
 * under the drop point and reports a copy from the source button to that target through a
 * callback. The callback, dragged view, source button and button list must be set through the
 * setters before a drag. The handler and heights are captured once per drag, and lastKnownY
 * returning to INITIAL_VALUE marks that the next drag starts fresh.
 */
package com.jalnovia.brownie.ui.dashboard.eventlistener;

import android.os.Handler;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.ui.model.UIButton;

import java.util.ArrayList;

public class ItemOnDragListener implements View.OnDragListener {
    private enum DragDirection { DIRECTION_UP, DIRECTION_DOWN }

    /**
     * isDragEnable(false) is sent when a drag ends or is dropped on its own button; onButtonCopy
     * is sent when the drop lands on a different button.
     */
    public interface IItemOnDragListener {
        void isDragEnable(boolean isDragEnable);
        void onButtonCopy(final UIButton sourceButton, final UIButton targetButton);
    }

    private static final ItemOnDragListener instance = new ItemOnDragListener();
    /**
     * Sentinel meaning no drag is in progress; DRAG_STARTED only captures the handler and sizes
     * while lastKnownY still equals it.
     */
    private static final float INITIAL_VALUE = -10000;

    private boolean isDragging;
    private Handler handler;
    /**
     * Height of the edge band that triggers scrolling, taken from the dragged view's measured
     * height and cached once nonzero.
     */
    private float scrollAreaHeight;
    private float lastKnownY = INITIAL_VALUE;
    private DragDirection dragDirection;
    private int gridViewHeight;
    private IItemOnDragListener iItemOnDragListener;
    private RecyclerView popView;
    private View draggedView;
    private UIButton sourceButton;
    private ArrayList<UIButton> uiButtons;

    /**
     * Reschedules itself every 200 ms, scrolling 200 px each time, until the drag stops, the
     * direction flips or the list reaches its bottom.
     */
    private final Runnable scrollDownRunnable = new Runnable()  {
        @Override
        public void run() {
            if (isDragging && dragDirection == DragDirection.DIRECTION_DOWN && popView.canScrollVertically(1)) {
                popView.smoothScrollBy(0, 200);
                handler.postDelayed(this, 200);
            }
        }
    };

    private final Runnable scrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDragging && dragDirection == DragDirection.DIRECTION_UP && popView.canScrollVertically(-1)) {
                popView.smoothScrollBy(0, -200);
                handler.postDelayed(this, 200);
            }
        }
    };

    private ItemOnDragListener() {
    }

    public static ItemOnDragListener getInstance() {
        return instance;
    }

    /**
     * Only the callback is kept; it must be set before a drag ends or drops, since both cases call
     * it.
     */
    public void setDashBoardActivity(BrownieActivity dashBoardActivity, final IItemOnDragListener iItemOnDragListener) {
        this.iItemOnDragListener = iItemOnDragListener;
    }

    public void setDraggedView(View draggedView) {
        this.draggedView = draggedView;
    }

    public void setSourceButton(UIButton sourceButton) {
        this.sourceButton = sourceButton;
    }

    public void setUiButtons(ArrayList<UIButton> uiButtons) {
        this.uiButtons = uiButtons;
    }

    @Override
    public boolean onDrag(View gridView, DragEvent dragEvent) {
        // The listener must be attached to a RecyclerView, or this cast fails.
        popView = (RecyclerView) gridView;
        final int eventAction = dragEvent.getAction();
        switch (eventAction) {
            case DragEvent.ACTION_DRAG_STARTED:
                isDragging = true;
                if (lastKnownY == INITIAL_VALUE) {
                    handler = gridView.getHandler();
                    lastKnownY = dragEvent.getY();
                    if (gridViewHeight == 0)
                        gridViewHeight = popView.getHeight();
                    if (scrollAreaHeight == 0) {
                        scrollAreaHeight = draggedView.getMeasuredHeight();
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Auto-scroll is applied only when the list has more than three items.
                if (popView.getAdapter().getItemCount() > 3) {
                    // Moves under 5 px are ignored so jitter does not flip direction: from a
                    // lastKnownY of 100, a Y of 103 is skipped, while 106 sets DOWN.
                    if (Math.abs(dragEvent.getY() - lastKnownY) >= 5) {
                        dragDirection = (dragEvent.getY() - lastKnownY) >= 0 ? DragDirection.DIRECTION_DOWN : DragDirection.DIRECTION_UP;
                        lastKnownY = dragEvent.getY();
                        // With a grid height of 1000 and a band of 150, scrolling down starts past
                        // Y 850 and scrolling up starts below Y 150; removing before posting keeps
                        // only one loop queued.
                        if(dragDirection == DragDirection.DIRECTION_DOWN && lastKnownY > (gridViewHeight - scrollAreaHeight)) {
                            handler.removeCallbacks(scrollDownRunnable);
                            handler.postDelayed(scrollDownRunnable, 200);
                        } else if (dragDirection == DragDirection.DIRECTION_UP && lastKnownY < scrollAreaHeight) {
                            handler.removeCallbacks(scrollUpRunnable);
                            handler.postDelayed(scrollUpRunnable, 200);
                        }
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                isDragging = false;
                iItemOnDragListener.isDragEnable(false);
                handler.removeCallbacks(scrollDownRunnable);
                handler.removeCallbacks(scrollUpRunnable);
                if(draggedView != null)
                    draggedView.setAlpha(1);
                // Resetting to the sentinel lets the next DRAG_STARTED capture the handler and
                // sizes again.
                lastKnownY = INITIAL_VALUE;
                break;
            case DragEvent.ACTION_DROP:
                isDragging = false;
                handler.removeCallbacks(scrollDownRunnable);
                handler.removeCallbacks(scrollUpRunnable);
                if(draggedView != null)
                    draggedView.setAlpha(1);

                final int x_cord = Math.round(dragEvent.getX());
                final int y_cord = Math.round(dragEvent.getY());

                final View currentView = popView.findChildViewUnder(x_cord, y_cord);
                // The layout position indexes uiButtons directly, so that list must match the
                // adapter's order.
                final int position = popView.getChildLayoutPosition(currentView);
                if (position != RecyclerView.NO_POSITION ) {
                    UIButton targetButton = uiButtons.get(position);
                    if (sourceButton != null && !sourceButton.getButtonId().equals(targetButton.getButtonId())) {
                        iItemOnDragListener.onButtonCopy(sourceButton, targetButton);
                        // Returning false here skips the reset below; DRAG_ENDED restores
                        // lastKnownY afterwards.
                        return false;
                    } else
                        iItemOnDragListener.isDragEnable(false);
                }

                lastKnownY = INITIAL_VALUE;
                break;
            }
        return true;
    }
}
