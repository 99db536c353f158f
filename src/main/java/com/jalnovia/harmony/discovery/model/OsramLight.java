/*
 * Holds one lamp reported by an Osram gateway, with its id, name and capability map fixed at
 * construction; the discovery-response methods do not apply, and retrieveDetails returns null.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A class to represent a single OsRom lamp
 *
 */
public class OsramLight extends AbstractDevice {


    public OsramLight( String id, String lampName ,HashMap<String,Object> caps) {
        type = "lamp";
        name=lampName;
        this.id=id;
        // Stores the caller's map by reference; buildCaps makes a new map for each lamp.
        capabilities=caps;
    }

    /**
     * Not supported for OsramLight
     */
    @Override
    public void setDiscoveryResponse(DiscoveryResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void assignCapabilities(DiscoveryResponse response) {
        return;
    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        return null;
    }
}
