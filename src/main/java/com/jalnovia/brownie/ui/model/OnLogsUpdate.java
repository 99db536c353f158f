/*
 * Callback with one no-argument notification that the logs changed.
 */
package com.jalnovia.brownie.ui.model;

public interface OnLogsUpdate {

    public void onLogsChanged();
}
