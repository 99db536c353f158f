/*
 * Holds the criteria a BLE discoverer checks each advertisement against: device names, one
 * address, a set of service UUID strings and a product identifier. The getters return the same
 * array and set references that were passed in, so changing them afterwards changes the filter.
 */
package com.jalnovia.brownie.bluetooth;

import java.util.HashSet;

public class BLEScanFilter {

    private String[] mDeviceName;
    private String mDeviceAddress;
    private HashSet<String> mDeviceUUID;
    private String mProductIdentifier;

    public BLEScanFilter(String[] deviceName,
                         String deviceAddress, HashSet<String> deviceUUID, String productIdentifier) {
        super();
        this.mDeviceName = deviceName;
        this.mDeviceAddress = deviceAddress;
        this.mDeviceUUID = deviceUUID;
        this.mProductIdentifier = productIdentifier;
    }

    /**
     * Leaves every field null. The discoverers read the address through TextUtils.isEmpty, which
     * treats null as empty.
     */
    public BLEScanFilter() {
        super();
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.mDeviceAddress = deviceAddress;
    }

    public String[] getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String[] deviceName) {
        this.mDeviceName = deviceName;
    }

    public HashSet<String> getDeviceUUID() {
        return mDeviceUUID;
    }

    public void setDeviceUUID(HashSet<String> deviceUUID) {
        this.mDeviceUUID = deviceUUID;
    }

    public void setProductIdentifier(String mProductIdentifier) {
        this.mProductIdentifier = mProductIdentifier;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }
}
