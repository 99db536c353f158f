/*
 * Single-callback contract for refreshing a dashboard after its data changes.
 */
package com.jalnovia.brownie.ui.dashboard.interfaces;

public interface IDashboard {
    void notifyDataSetChanged();
}
