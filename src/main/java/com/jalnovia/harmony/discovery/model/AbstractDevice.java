/*
 * Base model for a discovered device: shared identity, network and capability fields with
 * accessors, plus three abstract hooks that each subclass fills in. A subclass takes a
 * DiscoveryResponse through setDiscoveryResponse to fill ip, location, port, usn and serviceType.
 * It may also return a Callable from retrieveDetails that completes the rest, such as id and name,
 * when run on an executor. The type, port, serviceType and usn fields have getters only, so only
 * subclasses set them.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.HashMap;
import java.util.concurrent.Callable;

public abstract class AbstractDevice {

    /**
     * Keys passed to DiscoveryResponse.getProperty when a subclass copies fields out of a
     * discovery response.
     */
    public static final String PROP_LOCATION = "location";
    public static final String PROP_ADDRESS = "address";
    public static final String PROP_USN = "usn";
    public static final String PROP_UDN = "udn";
    public static final String PROP_UUID = "uuid";
    public static final String PROP_SERVICE_TYPE = "serviceType";
    public static final String PROP_SCAN_METHOD = "scanMethod";


    /**
     * Keys of the capabilities map. The shown subclasses store the value 1 under each capability a
     * device offers, for example CAP_TOG and CAP_ON for a WeMo.
     */
    public static final String CAP_XY = "xy";
    public static final String CAP_HUE = "hue";
    public static final String CAP_BRT = "brt";
    public static final String CAP_CTMP = "ctmp";
    public static final String CAP_CTMP_CONV = "ctconv";
    public static final String CAP_ON = "on";
    public static final String CAP_TOG = "tog";
    public static final String CAP_VOL = "vol";
    public static final String CAP_SKP = "skp";
    public static final String CAP_SCN = "scn";
    public static final String CAP_SCENES = "scns";

    protected String id;
    protected String ip;
    protected String name;
    protected String macAddress;
    protected String location;
    /**
     * Null until a subclass constructor fills it. The getter returns this live map, not a copy.
     */
    protected HashMap<String, Object> capabilities;
    protected DiscoveryResponse discoveryResponse;
    protected String type;
    protected String port;
    protected String serviceType;
    protected String usn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    public DiscoveryResponse getDiscoveryResponse() {
        return discoveryResponse;
    }

    public abstract void setDiscoveryResponse(DiscoveryResponse mDiscoveryResponse);
    public abstract void assignCapabilities(DiscoveryResponse discoveryResponse);
    /**
     * HarmonyHub returns null here because it has nothing further to fetch, so a caller must check
     * the result before submitting it to an executor.
     */
    public abstract Callable<AbstractDevice> retrieveDetails();

    public String getType() {
        return type;
    }

    public String getPort() {
        return port;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getUsn() {
        return usn;
    }

    @Override
    public String toString() {

        return String.format("{ip: %s, id: %s, name: %s, mac address: %s, capabilities: {%s}}", ip, id, name, macAddress, capabilities);
    }
}
