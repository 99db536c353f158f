package com.jalnovia.brownie.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives discovery results; bridges come with their scan record, buttons without one.
 */
public interface IBrownieDiscoveryCallback {
    public void onBridgeFound(BluetoothDevice device, String scanRecord);
    public void onButtonFound(BluetoothDevice device);
    /* Called when the scan times out.
     */
    public void onScanTimedout();

    /**
     * Callback when the scan could not be started or failed after being started.
     *
     * @param code Corresponding scan error code.
     */
    void onScanFailed(int code);

}
