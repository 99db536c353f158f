/*
 * Collects Harmony Hubs from SSDP responses, adding one HarmonyHub per response with no background
 * work. Unlike the WeMo gateway, it submits nothing to executorService. enumerate, pairing and
 * capability assignment all throw UnsupportedOperationException, so the gateway's useful output is
 * its devices list.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.PairingMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class HarmonyHubGateway extends AbstractGateway{

    private ArrayList<Future<AbstractDevice>> harmonyHubFutures = new ArrayList<>();

    public HarmonyHubGateway() {
        this.plugin = "harmony";
        this.udn = "harmony_hub_static_udn";
        this.model = "Harmony Hub";
        this.name = "Harmony Hub";
        this.make = "Harmony";
        this.prio = 1;
        this.scanMethod = "ssdp";
    }

    /**
     * Same M-SEARCH layout as the WeMo probe, but the ST search target limits replies to Harmony
     * devices.
     */
    public static byte[] getProbe() {
        return new StringBuilder()
                .append("M-SEARCH * HTTP/1.1\r\n")
                .append("HOST: 239.255.255.250:1900\r\n")
                .append("MAN: \"ssdp:discover\"\r\n")
                .append("MX: 2\r\n")
                .append("ST: urn:myharmony-com:device:harmony:1\r\n\r\n")
                .toString().getBytes();
    }

    @Override
    public Callable<Void> startPairing(PairingMonitor pairingMonitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopPairing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePairStopped() {

    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {

        if (this.devices == null) {
            this.devices = new ArrayList<AbstractDevice>();
        }

        HarmonyHub harmonyHub = new HarmonyHub();

        // The hub's fields come straight from the response, so no future is kept.
        harmonyHub.setDiscoveryResponse(discoveryResponse);

        this.devices.add(harmonyHub);
    }

    @Override
    public void setData(HashMap<String, Object> data) {

    }

    @Override
    public boolean isAvailable(String mac) {
        if (this.devices == null || this.devices.size() == 0) {
            return false;
        } else {
            for (AbstractDevice device : this.devices) {
                if (device.getIp().equals(mac)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Callable<AbstractGateway> enumerate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCapabilities(DiscoveryResponse discoveryResponse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIncompleteList() {

        // Reports the device count, or 0 before any response has been added.
        if (this.devices != null) {
            return this.devices.size();
        }

        return 0;
    }
}
