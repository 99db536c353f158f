package com.jalnovia.brownie.data.model;

/**
 * A gateway type the user can add: the local plugins shipped in supported_gateways.json and the
 * cloud services listed by /api/gateway/discover, both as {"gateways": [...]}.
 */
public class DiscoveredGateWay {
    private String name;
    private String plugin;
    /**
     * true for plugins found on the LAN by the app; false (absent) for cloud services paired by
     * the backend.
     */
    private boolean localGateway;

    public String getName() {
        return name;
    }

    public String getPlugin() {
        return plugin;
    }

    public boolean isLocalGateway() {
        return localGateway;
    }

    @Override
    public String toString() {
        return String.format("{\"name\": %s, \"plugin\": %s, \"localGateway\": %b}", name, plugin, localGateway);
    }
}
