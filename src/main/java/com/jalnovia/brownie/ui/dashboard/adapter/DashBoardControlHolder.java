/*
 * Caches the subviews of one dashboard control row, looked up once from the inflated root, so that
 * rebinding a recycled row skips searching the view tree again.
 */
package com.jalnovia.brownie.ui.dashboard.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;

import logi.BrownieImageView;
import logi.BrownieTextView;

public class DashBoardControlHolder extends RecyclerView.ViewHolder {
  final BrownieTextView popName;
  final RelativeLayout popControlLayout;
  final RelativeLayout popSwitchResetLayout;
  final BrownieImageView popSwitchReset;

  public DashBoardControlHolder(final View root) {
    super(root);
    popName = root.findViewById(R.id.pop_control_name);
    popControlLayout = root.findViewById(R.id.pop_control_layout);
    // Holds the alert or lock image; the adapter shows it only for a reset or disabled button.
    popSwitchResetLayout = root.findViewById(R.id.dashboard_switch_reset_layout);
    popSwitchReset = root.findViewById(R.id.dashboard_switch_reset);
  }
}
