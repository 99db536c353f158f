package com.jalnovia.brownie.bluetooth;

/**
 * <code><pre>
 * CLASS:
 *  Abstract class to scan BLE device.
 *
 * RESPONSIBILITIES:
 *  Scan BLE device
 *
 * COLABORATORS:
 *  None
 *
 * USAGE:
 *  See each method.
 * </pre></code>
 */
public abstract class BleDiscoverer {
    public static final String BRIDGE_NAME = "Logi Bridge";

    /**
     * Stops scanning after 60 seconds.
     */
    protected static final long SCAN_PERIOD = 60000;

    /**
     * The discoveryCallback object
     */
    protected IBrownieDiscoveryCallback discoveryCallback;

    /**
     * Constructor
     *
     * @param _discoveryCallback the listener to host activity
     */
    BleDiscoverer(IBrownieDiscoveryCallback _discoveryCallback) {
        // Subclasses report matches, failures and timeouts only through this callback.
        this.discoveryCallback = _discoveryCallback;
    }

    /**
     * Scan for Bridge
     */
    public void scanForBridge() {
        scanLeDevice(true);
    }

    /**
     * Stop scanning for the Bridge
     */
    public void stopScanForBridge() {
        scanLeDevice(false);
    }

    /**
     * Scan for Button
     */
    public void scanForButton() {

    }

    /**
     * Stop scanning for Button
     */
    public void stopScanForButton() {

    }

    /**
     * true starts a scan that stops itself after SCAN_PERIOD (60000 ms = 60 s); false stops it and
     * cancels that pending stop.
     */
    public abstract void scanLeDevice(final boolean enable);

    /**
     * The subclasses read the filter on every scan result, so it must be set before
     * scanLeDevice(true).
     */
    public abstract void setFilter(final BLEScanFilter filter);


}
