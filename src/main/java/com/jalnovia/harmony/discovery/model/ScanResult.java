/*
 * Groups the gateways that one discovery plugin found; equality and hashing use the plugin name
 * alone.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.Logger;

import java.util.ArrayList;

/**
 * Class to represent response for discovery
 *
 */
public class ScanResult {
    private String pluginName;
    private ArrayList<AbstractGateway> gateways;

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public ArrayList<AbstractGateway> getGateways() {
        return gateways;
    }

    public void setGateways(ArrayList<AbstractGateway> gateways) {
        this.gateways = gateways;
    }

    public void addGateway(AbstractGateway gateway) {
        Logger.debug("ScanResult", "addGateway", gateway != null ? gateway.toString() : " is empty");
        // The list is created on the first add; a null gateway is still appended.
        if(this.gateways == null) {
            this.gateways = new ArrayList<AbstractGateway>();
        }
        this.gateways.add(gateway);
    }

    @Override
    public String toString() {
        return String.format("{plugin: %s, gateway: {%s}", pluginName, gateways);
    }

    @Override
    public boolean equals(Object obj) {
        // Two results with the same plugin name are equal whatever gateways they hold; pluginName
        // must be non-null here and in hashCode.
        if (obj != null && ScanResult.class.isInstance(obj)) {
            ScanResult scan = (ScanResult) obj;
            return pluginName.equals(scan.pluginName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return pluginName.hashCode();
    }
}
