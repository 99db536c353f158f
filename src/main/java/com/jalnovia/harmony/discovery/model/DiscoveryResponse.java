package com.jalnovia.harmony.discovery.model;

import java.util.HashMap;

/**
 * One reply seen during a scan: the sender's address, the raw bytes received and the named values
 * parsed from them (see the PROP_ keys in {@link AbstractDevice}).
 */
public class DiscoveryResponse {

    private String ip;
    private byte[] rawResponse;
    private HashMap<String, String> properties;

    /**
     * @param propertyCount expected number of properties; 0 creates no property map, which
     *                      createProperties can add later.
     */
    public DiscoveryResponse(int propertyCount) {
        if (propertyCount > 0) {
            createProperties(propertyCount);
        }
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public byte[] getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(byte[] rawResponse) {
        this.rawResponse = rawResponse;
    }

    public void createProperties(int propertyCount) {
        properties = new HashMap<String, String>(propertyCount);
    }

    /**
     * Null while no property map exists.
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }
}
