/*
 * Declares one callback, onItemDismiss, which receives the RecyclerView ViewHolder and the
 * position of a dismissed item.
 */
package com.jalnovia.brownie.ui.settingMenu.SettingBridge.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface SettingBridgeItemTouchHelperAdapter {
    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int itemPosition);
}
