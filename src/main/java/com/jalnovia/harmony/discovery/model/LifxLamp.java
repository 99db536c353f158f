/*
 * Models a LIFX lamp found by discovery. The constructor preloads five capability flags,
 * setDiscoveryResponse derives ip, MAC, id and name from the response, and assignCapabilities then
 * trims the flags once, based on one byte of the raw reply. retrieveDetails returns null, so no
 * extra details are fetched.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A class to represent a single LIFX lamp
 *
 */
public class LifxLamp extends AbstractDevice {
    /**
     * Set at the end of the first assignCapabilities run; later calls return immediately.
     */
    private boolean isCapabilitiesSet;

    public LifxLamp() {
        type = "lamp";
        capabilities = new HashMap<>(5);
        capabilities.put("tog", 1);
        capabilities.put("on", 1);
        capabilities.put("brt", 1);
        capabilities.put("ctmp", 1);
        capabilities.put("hue", 1);
    }

    /**
     * Set the discovery response for LifxLamp. For example:
     * <pre>
       {
           "mac_address":"d073d5010001",
           "name":"Wifi direct",
       }
     * </pre>
     *
     * @param response discover response of a light
     */
    @Override
    public void setDiscoveryResponse(DiscoveryResponse response) {
        discoveryResponse = response;
        if (response != null) {
            ip = response.getIp();
        }
        macAddress = response.getProperty("mac_address");
        // The MAC must hold at least 12 characters; for example "a1b2c3d4e5f6" becomes the id
        // "lifx-a1:b2:c3:d4:e5:f6".
        id = String.format("%s-%s:%s:%s:%s:%s:%s", "lifx",
                macAddress.substring(0, 2), macAddress.substring(2, 4),
                macAddress.substring(4, 6), macAddress.substring(6, 8), macAddress.substring(8, 10),
                macAddress.substring(10, 12));
        name = response.getProperty("name");
    }

    @Override
    public void assignCapabilities(DiscoveryResponse response) {
        if (isCapabilitiesSet) return;
        byte[] data = response.getRawResponse();
        // The raw reply must hold at least 41 bytes, because byte 40 selects the product case
        // below.
        char product = (char) data[40];
        // Rebuilds the constructor's default flags if capabilities was cleared, so the removals
        // below act on that default set.
        if(capabilities == null) {
            capabilities = new HashMap<>(5);
            capabilities.put("tog", 1);
            capabilities.put("on", 1);
            capabilities.put("brt", 1);
            capabilities.put("ctmp", 1);
            capabilities.put("hue", 1);
        }
        // Products 0xa and 0xb lose the hue flag; every other value leaves the flags unchanged.
        switch (product) {
            case 0x1:
                break;
            case 0x3:
                break;
            case 0x6:
                break;
            case 0xa:
                capabilities.remove("hue");
                break;
            case 0xb:
                capabilities.remove("hue");
                break;
            default:
                break;
        }
        isCapabilitiesSet = true;
        return;
    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() { return null; }
}
