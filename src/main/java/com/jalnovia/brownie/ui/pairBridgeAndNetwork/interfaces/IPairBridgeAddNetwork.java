package com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces;

/**
 * Host activity of the pair-bridge flow; ProvisionBridgeFragment casts its attached activity to
 * this in onAttach.
 */
public interface IPairBridgeAddNetwork extends IPairBridgeNavigation{
    /**
     * Enable BLE feature
     */
    void enableBLE();




    /**
     * stop scan for Bridges(Access Points)
     */

    void stopScanBridge();

    /**
     * Lock to memory of selected bridge(access point)
     */
    void onBridgeLock();

    /**
     * raise event received from BLE operations
     */
    void raiseEvent(short event);

    /**
     * dismiss progress bar
     */
    void dismissProgressBar();

}
