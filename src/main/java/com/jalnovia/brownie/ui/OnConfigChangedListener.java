package com.jalnovia.brownie.ui;

public interface OnConfigChangedListener {

    /**
     * Notifies when a config change has happened.
     */
    public void onConfigChanged();

    /**
     * Called when a transformation has completed.
     */
    public void onTransformationComplete();
}
