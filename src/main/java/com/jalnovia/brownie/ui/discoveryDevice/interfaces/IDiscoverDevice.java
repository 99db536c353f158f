/*
 * Host-activity callbacks the discovery fragment uses to navigate, stop scanning and refresh its
 * title.
 */
package com.jalnovia.brownie.ui.discoveryDevice.interfaces;

public interface IDiscoverDevice {
    void navigateToAddDiscoveryDeviceScreen();

    void navigateToManualAddDevice();

    void stopDeviceScan();

    void updateTitleBar();
}
