/*
 * Base model for a gateway that groups the devices, scenes and groups found by one discovery
 * method, with identity keyed on udn. Discovery passes each response to setDiscoveryResponse. In
 * the shown subclasses, that wraps the response in a new device and appends it to devices.
 * enumerate then yields a Callable that returns the gateway once its device lookups are finished.
 * The WeMo subclass submits those lookups to executorService, so setExecutorService must be called
 * before responses are fed to it. gatewayError stays null unless a caller records one through
 * setGatewayError.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.PairingMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public abstract class AbstractGateway {

    /**
     * The same key GatewayFactory uses to choose the subclass, for example "wemo" for
     * BelkinWemoGateway.
     */
    protected String plugin;
    protected String make;
    protected String model;
    protected String name;
    /**
     * Set in each shown subclass constructor: 1 for the Harmony Hub gateway, 2 for the WeMo
     * gateway.
     */
    protected int prio;
    protected String serviceType;
    protected String scanMethod;
    /**
     * Drives equals and hashCode. The shown subclasses assign a fixed constant, so every instance
     * of one subclass counts as the same gateway.
     */
    protected String udn;
    protected String ip;
    protected String token;
    protected boolean pairingRequired;
    /**
     * Null until the first setDiscoveryResponse in the shown subclasses, which create the list
     * lazily. The getters here hand out the live lists, not copies.
     */
    protected ArrayList<AbstractDevice> devices;
    protected ArrayList<AbstractScene> scenes;
    protected ArrayList<AbstractGroup> groups;
    protected HashMap<String, Object> data;
    protected ExecutorService executorService;
    /**
     * Stays null unless setGatewayError records a message.
     */
    protected String gatewayError = null;

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public int getPrio() {
        return prio;
    }

    public void setPrio(int prio) {
        this.prio = prio;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getScanMethod() {
        return scanMethod;
    }

    public void setScanMethod(String scanMethod) {
        this.scanMethod = scanMethod;
    }

    public boolean isPairingRequired() {
        return pairingRequired;
    }

    public void setPairingRequired(boolean pairingRequired) {
        this.pairingRequired = pairingRequired;
    }

    public String getUdn() {
        return udn;
    }

    public void setUdn(String udn) {
        this.udn = udn;
    }

    public ArrayList<AbstractDevice> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<AbstractDevice> devices) {
        this.devices = devices;
    }

    public ArrayList<AbstractScene> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<AbstractScene> scenes) {
        this.scenes = scenes;
    }

    public ArrayList<AbstractGroup> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<AbstractGroup> groups) {
        this.groups = groups;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public abstract Callable<Void> startPairing(PairingMonitor pairingMonitor);
    public abstract void stopPairing();
    public abstract void updatePairStopped();
    public abstract void setDiscoveryResponse(DiscoveryResponse discoveryResponse);
    public abstract void setData(HashMap<String, Object> data);
    public abstract boolean isAvailable(String mac);
    public abstract Callable<AbstractGateway> enumerate();
    public abstract void setCapabilities(DiscoveryResponse discoveryResponse);
    /**
     * In both shown subclasses this returns the number of devices, or 0 while devices is still
     * null.
     */
    public abstract int getIncompleteList();

    /**
     * Any AbstractGateway subtype with the same non-null udn is equal, whatever its concrete
     * class. A gateway with a null udn equals only itself.
     */
    @Override
    public boolean equals(Object o) {

        if (this.udn == null) {

            // With no udn there is nothing to compare, so only the same reference matches.
            return this == o;
        }

        if (o == null) {

            return false;
        }

        if (AbstractGateway.class.isInstance(o)) {

            AbstractGateway gateway = (AbstractGateway) o;

            if (this.udn.equals(gateway.getUdn())) {

                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {

        if (this.udn == null) {

            return super.hashCode();
        }

        return this.udn.hashCode();
    }

    @Override
    public String toString() {

        return String.format("{ip: %s, token: %s, udn: %s, devices: {%s}, groups: {%s}, scenes: {%s}}", ip, token, udn, devices, groups, scenes);
    }

    public String getGatewayError() {
        return this.gatewayError;
    }

    public void setGatewayError(String error) {
        this.gatewayError = error;
    }
}
