package com.jalnovia.brownie.ui.dashboard.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Interface to notify an adapter of move and dismiss callbacks from an item touch helper.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a
     * "drop" event.<br/> <br/>
     * <p>
     * Implementations should call {@link RecyclerView.Adapter#notifyItemMoved(int, int)} after
     * adjusting the underlying data to reflect this move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   Then resolved position of the moved item.
     * @return True if the item was moved to the new adapter position.
     * @see RecyclerView.ViewHolder#getAdapterPosition()
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.<br/> <br/>
     * Implementations should call {@link RecyclerView.Adapter#notifyItemRemoved(int)} after
     * adjusting the underlying data to reflect this removal.
     *
     * @param position The position of the item dismissed.
     * @see RecyclerView.ViewHolder#getAdapterPosition()
     */
    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position);


    /**
     * Takes no position, unlike the move and dismiss callbacks, so the item whose icon changed
     * cannot be told from the arguments.
     */
    void onUpdateIcon();


}
