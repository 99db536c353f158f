package com.jalnovia.harmony.discovery.listener;

import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.AbstractGroup;
import com.jalnovia.harmony.discovery.model.AbstractScene;
import com.jalnovia.harmony.discovery.model.ScanResult;

import java.util.ArrayList;

/**
 * The response listener.
 */
public interface IDiscoveredDeviceListener {

    /**
     * Called when a Device is discovered.
     *
     * @param device
     */
    void onDeviceDiscovered(AbstractDevice device);

    /**
     * Called when a Scene is discovered.
     *
     * @param scene
     */
    void onSceneDiscovered(AbstractScene scene);

    /**
     * Called when a Group is discovered.
     *
     * @param group
     */
    void onGroupsDiscovered(AbstractGroup group);

    /**
     * Called when a Gateway is discovered
     *
     * @param gateway
     */
    void onGatewayDiscovered(AbstractGateway gateway);

    /**
     * Called when Pairing is successful.
     * @param gateway
     */
    void onPairingSuccessful(AbstractGateway gateway);

    /**
     * Called when pairing failed.
     * @param gateway
     */
    void onPairingFailed(AbstractGateway gateway);

    /**
     * Called when pairing does not finish in time. Unlike success and failure, no gateway is
     * passed, so the listener must track which one was pairing.
     */
    void onPairingTimeout();

    /**
     * Called when the scanning is complete.
     *
     * @param results
     */
    void onScanComplete(ArrayList<ScanResult> results);
}
