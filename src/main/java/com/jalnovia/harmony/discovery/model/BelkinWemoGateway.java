/*
 * Collects WeMo devices from SSDP responses and reports itself complete once every device's
 * description lookup has finished. Each setDiscoveryResponse adds one BelkinWemo and submits its
 * detail lookup to executorService, keeping the future in a parallel list. enumerate returns a
 * Callable that waits on those futures and then returns this gateway. Pairing and capability
 * assignment throw UnsupportedOperationException.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.PairingMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BelkinWemoGateway extends AbstractGateway {

    /**
     * Gains one future in the same call that adds each device, so this list and devices stay the
     * same length.
     */
    private ArrayList<Future<AbstractDevice>> belkinWemoDeviceFutures = new ArrayList<>();

    public BelkinWemoGateway() {
        this.plugin = "wemo";
        this.udn = "wemo_static_udn";
        this.model = "WeMo";
        this.name = "WeMo";
        this.make = "Belkin";
        this.prio = 2;
        this.scanMethod = "ssdp";
    }

    /**
     * SSDP M-SEARCH that asks only for devices offering the Belkin basicevent service. MX: 2 lets
     * responders delay their reply by up to two seconds, and the trailing blank line ends the
     * request headers.
     */
    public static byte[] getProbe() {
        return new StringBuilder()
                .append("M-SEARCH * HTTP/1.1\r\n")
                .append("HOST: 239.255.255.250:1900\r\n")
                .append("MAN: \"ssdp:discover\"\r\n")
                .append("MX: 2\r\n")
                .append("ST: urn:Belkin:service:basicevent:1\r\n\r\n")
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

    /**
     * There is nothing to undo, since startPairing throws before any pairing begins.
     */
    @Override
    public void updatePairStopped() {

    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {

        if (this.devices == null) {
            this.devices = new ArrayList<AbstractDevice>();
        }

        BelkinWemo wemo = new BelkinWemo();

        wemo.setDiscoveryResponse(discoveryResponse);

        // Each call adds an entry, so repeated responses from one device produce repeated entries.
        this.devices.add(wemo);

        // executorService must be set before the first response arrives, or this submit fails with
        // a NullPointerException.
        belkinWemoDeviceFutures.add(executorService.submit(wemo.retrieveDetails()));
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

        // With no devices there is nothing to wait for, and null is returned instead of a
        // Callable.
        if (devices == null || devices.size() == 0) {
            return null;
        }

        return new Callable<AbstractGateway>() {
            @Override
            public AbstractGateway call() throws Exception {

                // Busy-wait until every detail lookup has completed, counting the finished ones
                // afresh on each pass
                int count = devices.size();
                // With 3 devices and 2 finished futures, a pass ends with count at 1 and the loop
                // repeats. It exits only when all 3 are done and count reaches 0.
                while (count > 0) {
                    count = devices.size();

                    for (Future<AbstractDevice> futureBelkinWemoDevice : belkinWemoDeviceFutures) {

                        if (futureBelkinWemoDevice.isDone()) {

                            --count;
                        }
                    }
                }

                return BelkinWemoGateway.this;
            }
        };
    }

    @Override
    public void setCapabilities(DiscoveryResponse discoveryResponse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIncompleteList() {

        // Counts every device, whether or not its lookup has finished.
        if (this.devices != null) {
            return this.devices.size();
        }

        return 0;
    }
}
