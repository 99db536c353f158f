package com.jalnovia.brownie.data.model;

import java.util.HashMap;

/**
 * Bean representing a found gateway
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceDiscoveryResult {
    /**
     * The data
     */
    private HashMap<String, GatewayData> data;

    /**
     * The Gateway object
     */
    private HashMap<String, Gateway> gateways;

    /**
     * Returns the data
     *
     * @return Returns the data
     */
    public HashMap<String, GatewayData> getData() {
        return data;
    }

    /**
     * Sets the data for this result
     *
     * @param data - The data
     */
    public void setData(HashMap<String, GatewayData> data) {
        this.data = data;
    }

    /**
     * Returns the Gateway object
     *
     * @return Returns the gateway
     */

    public HashMap<String, Gateway> getGateways() {
        return gateways;
    }


    /**
     * Sets the Gateway for this result
     *
     * @param gateconfig - The Gateway object
     */

    public void setGateways(HashMap<String, Gateway> gateconfig) {
        this.gateways = gateconfig;
    }

    /**
     * Returns a text representation of the object, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // Prints the raw map contents of both fields; a null map prints as "null".
        return String.format("{gatewayData: %s, gateway: %s", data, gateways);
    }
}
