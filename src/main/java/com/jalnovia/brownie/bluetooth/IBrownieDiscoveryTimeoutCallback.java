package com.jalnovia.brownie.bluetooth;

/**
 * Brownie discovery timeout callback general
 */

public interface IBrownieDiscoveryTimeoutCallback {
    /**
     * Method called on discovery timeout event with current discovery count & total discovery count
     * @param currentDiscoveryCount current discovery count
     * @param totalDiscoveryCount total discovery count
     */
    void onScanTimedout(final short currentDiscoveryCount, final short totalDiscoveryCount);

    /**
     * Method called on discovery failure event with current discovery count & total discovery count
     * @param currentDiscoveryCount current discovery count
     * @param totalDiscoveryCount total discovery count
     */
    void onScanFailed(final short currentDiscoveryCount, final short totalDiscoveryCount);
}
