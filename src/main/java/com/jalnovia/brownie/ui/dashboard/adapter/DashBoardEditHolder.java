/*
 * Caches the subviews of one dashboard row in edit mode, found once in the constructor, so that a
 * recycled row can be rebound without repeated lookups.
 */
package com.jalnovia.brownie.ui.dashboard.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;

import logi.BrownieImageView;
import logi.BrownieTextView;

public class DashBoardEditHolder extends RecyclerView.ViewHolder {

  final BrownieTextView popName;
  final RelativeLayout popEditLayout;
  final BrownieImageView handleView;
  final RelativeLayout handleViewLayout;
  final BrownieImageView alertView;

  public DashBoardEditHolder(View root) {
    super(root);
    popName = root.findViewById(R.id.pop_edit_name);
    popEditLayout = root.findViewById(R.id.pop_edit_layout);
    // Drag handle; long-pressing it starts a reorder drag only when the list holds more than one
    // row.
    handleView = root.findViewById(R.id.dashboard_rearrange);
    handleViewLayout = root.findViewById(R.id.dashboard_rearrange_layout);
    alertView = root.findViewById(R.id.dashboard_alert);
  }
}
