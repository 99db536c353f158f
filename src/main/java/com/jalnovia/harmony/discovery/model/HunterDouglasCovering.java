/*
 * A single fixed device that stands for the whole gateway, with a constant id, type "cover" and
 * only the "scn" capability. The gateway renames it after enumeration, and setDiscoveryResponse
 * always throws, so it is never built from a discovery reply.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class HunterDouglasCovering extends AbstractDevice {

    public HunterDouglasCovering() {
        super();
        this.type = "cover";
        this.id = "hunter_douglas_static_ingredient";
        this.name = "Hunter Douglas Bridge";
        this.capabilities = new HashMap<String, Object>(1);
        capabilities.put("scn", 1);
    }

    @Override
    public void assignCapabilities(DiscoveryResponse discoveryResponse) {
        //no op
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        return null;
    }

}
