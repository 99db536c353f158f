/*
 * A device typed "lamp" whose id, name and capabilities the bridge fills in while enumerating. It
 * stores any discovery response and that response's address, and it has no details step of its
 * own.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.concurrent.Callable;

public class HueLamp extends AbstractDevice {

    public HueLamp() {
        super();
        this.type = "lamp";
    }

    @Override
    public void assignCapabilities(DiscoveryResponse discoveryResponse) {
        //no op
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        this.discoveryResponse = discoveryResponse;
        if (discoveryResponse != null) {
            this.ip = discoveryResponse.getIp();
        }
    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        // Returns null, so callers must expect no Callable.
        return null;
    }

}
