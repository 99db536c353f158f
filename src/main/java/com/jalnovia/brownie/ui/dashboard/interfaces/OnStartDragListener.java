package com.jalnovia.brownie.ui.dashboard.interfaces;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.ui.model.UIButton;

/**
 * Listener for manual initiation of a drag.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param holder       The holder of the view to drag.
     * @param instructions The button model for the view.
     * @param layoutImage  The view of the item being dragged.
     */
    void onStartDrag(RecyclerView.ViewHolder holder, UIButton instructions, View layoutImage);

    /**
     * Reports the swipe state along with the position of the affected item and whether a custom
     * dialog is showing.
     */
    void isSwipeEnable(boolean isSwipeEnable, int swipeItemPosition, boolean isCustomDialogShowing, boolean isSwipe);
}
