package com.jalnovia.brownie.common;

/**
 * Class to handle the interface for the Internet Connectivity
 */

public interface IInternetChangeListener {
    /**
     * connected reports connectivity state after the change.
     */
    void onNetWorkChanged(boolean connected);
}
