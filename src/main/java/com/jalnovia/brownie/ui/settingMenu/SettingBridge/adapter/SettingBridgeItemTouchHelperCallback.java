package com.jalnovia.brownie.ui.settingMenu.SettingBridge.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;

/**
 * Swipe-to-delete for the bridge settings list. A row can be swiped left only while swipe mode
 * is on (set by a long press in SettingMenuBridgeActivity, which also puts the rows back) and
 * only if it is the selected row; the swipe hands the row to the adapter's onItemDismiss.
 */
public class SettingBridgeItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final SettingBridgeRecyclerAdapter adapter;
    private boolean swipeEnable = false;
    private View selectedView;

    public SettingBridgeItemTouchHelperCallback(SettingBridgeRecyclerAdapter adapter,
                                                SettingMenuBridgeActivity activity) {
        this.adapter = adapter;
    }

    /**
     * The row is the one given to selectedView; position is not needed for it.
     */
    public void isSwipeEnable(boolean isSwipeEnable, int position) {
        this.swipeEnable = isSwipeEnable;
    }

    public void selectedView(View view) {
        selectedView = view;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnable;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = (swipeEnable && viewHolder.itemView == selectedView) ? ItemTouchHelper.LEFT : 0;
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder, viewHolder.getAdapterPosition());
    }
}
