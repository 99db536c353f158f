/*
 * Represents a device reported with type "lamp" whose capability map holds "tog" and "on", both
 * set to 1, at construction; the overridden discovery hooks ignore their input and retrieveDetails
 * returns null.
 */
package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.DiscoveryResponse;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class FritzBoxSwitch extends AbstractDevice {

    public FritzBoxSwitch() {
        type = "lamp";
        capabilities = new HashMap<>(2);
        capabilities.put("tog", 1);
        capabilities.put("on", 1);
    }

    @Override
    public void assignCapabilities(DiscoveryResponse resp) {

    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse resp) {

    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        return null;
    }
}
