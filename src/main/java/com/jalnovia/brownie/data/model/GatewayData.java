/*
 * Turns a discovered gateway into a record of plugin id, udn, priority and two maps: data, with
 * connection details for the gateway itself, and ings, with one entry per contained device keyed
 * by device id. copy(AbstractGateway) chooses which keys to fill by comparing the plugin id
 * against fixed literals. The "sonos" and "wemo" branches fill ings, the other branches fill data,
 * and an unknown plugin fills neither. copy(GatewayData) takes another record's maps by reference,
 * so the two records share them afterwards. getToken and getIp read back from data, and getIp
 * recovers the host part of the "urlBase" string that copy wrote.
 */
package com.jalnovia.brownie.data.model;

import android.text.TextUtils;

import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.AbstractGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class maps locally and remotely discovered devices.<br/>
 * Maintains the following structure for discovered gateway description:<br/>
 * gws : { "plugin_id": [ {gateway information} ] }<br/>
 * <br/>
 * plugin_id - defines which plugin the device belongs to.<br/>
 * gateway information - Data containing the essential details for creating UI for this gateway.<br/>
 */
public class GatewayData {
    /**
     * Plugin id; it alone decides which branch of copy(AbstractGateway) runs.
     */
    private String plugin;
    private String udn;
    private int prio;
    /**
     * Gateway-level details; this stays null until a copy branch creates it or setData is called.
     */
    private HashMap<String, Object> data;
    /**
     * Per-device details keyed by device id, each value a HashMap of strings to objects; only the
     * "sonos" and "wemo" branches create it.
     */
    private HashMap<String, Object> ings;

    @Override
    public String toString() {
        // The ings map is left out of this text.
        return String.format("{\"plugin\": %s, \"udn\":%s, \"prio\": %d, \"data\": %s}", plugin, udn, prio, data);
    }

    /**
     * Copies the plugin specific details of a discovered gateway.
     *
     * @param gateway The gateway instance to be copied.
     */
    public void copy(AbstractGateway gateway) {
        // Neither map is cleared first, so a branch that assigns only one of them, or an unmatched
        // plugin, keeps whatever the other map held before.
        this.plugin = gateway.getPlugin();
        this.udn = gateway.getUdn();
        this.prio = gateway.getPrio();
        if ("hue".equals(this.plugin)) {
            data = new HashMap<>(5);
            String ip = gateway.getIp();
            if (ip != null) {
                data.put("urlBase", String.format("http://%s/", ip));
            }
            if (gateway.getToken() != null) {
                data.put("token", gateway.getToken());
            }
            data.put("serviceType", gateway.getServiceType());
            // The usn entry repeats the gateway's udn rather than a separate value.
            data.put("usn", gateway.getUdn());
            data.put("scanMethod", gateway.getScanMethod());
        } else if ("lifx".equals(this.plugin)) {
            data = new HashMap<>(1);
            data.put("scanMethod", gateway.getScanMethod());
        } else if ("sonos".equals(this.plugin)) {
            ArrayList<AbstractDevice> devices = gateway.getDevices();
            if (devices != null) {
                int size = devices.size();
                if (size > 0) {
                    // A null or empty device list leaves ings untouched, keeping any earlier
                    // value.
                    ings = new HashMap<>(size);
                    // copy devices
                    for (AbstractDevice device : devices) {
                        String devName = device.getName();
                        // Devices whose name is null or empty are skipped entirely.
                        if (!TextUtils.isEmpty(devName)) {
                            HashMap<String, Object> devData = new HashMap<>(4);
                            String gatewayId = device.getId();
                            devData.put("urlBase", String.format("http://%s:%s/", device.getIp(), device.getPort()));
                            String serviceType = device.getServiceType();
                            devData.put("serviceType", serviceType);
                            // The usn is built as "uuid:" plus the device id, then "::" and the
                            // service type; a repeated device id overwrites the earlier entry in
                            // ings.
                            devData.put("usn", String.format("uuid:%s::%s", gatewayId, serviceType));
                            devData.put("scanMethod", gateway.getScanMethod());
                            ings.put(gatewayId, devData);
                        }
                    }
                }
            }
        } else if ("hdoug".equals(this.plugin)) {
            data = new HashMap<>(2);
            data.put("scanMethod", gateway.getScanMethod());
            String ip = gateway.getIp();
            if (ip != null) {
                data.put("urlBase", String.format("http://%s/", ip));
            }
        } else if ("wemo".equals(this.plugin)) {
            ArrayList<AbstractDevice> devices = gateway.getDevices();
            if (devices != null) {
                int size = devices.size();
                if (size > 0) {
                    ings = new HashMap<>(size);
                    // copy devices
                    for (AbstractDevice device : devices) {
                        // Unlike the "sonos" branch, every device is kept whatever its name, and
                        // usn comes straight from the device.
                        HashMap<String, Object> devData = new HashMap<>(4);
                        String gatewayId = device.getId();
                        devData.put("urlBase", String.format("http://%s:%s/", device.getIp(), device.getPort()));
                        devData.put("serviceType", device.getServiceType());
                        devData.put("usn", device.getUsn());
                        devData.put("scanMethod", gateway.getScanMethod());
                        ings.put(gatewayId, devData);
                    }
                }
            }
        } else if ("fritzbox".equals(this.plugin)) {
            // The cast throws ClassCastException if a gateway reporting this plugin id is not a
            // FritzBoxGateway.
            FritzBoxGateway gw = (FritzBoxGateway) gateway;
            data = new HashMap<>(2);
            data.put("user", gw.getUserName());
            data.put("pwd", gw.getPassword());
        } else if ("lightify".equals(this.plugin)) {
            data = new HashMap<>(3);
            data.put("serviceType", gateway.getServiceType());
            // The raw ip goes under "ipAddr" rather than "urlBase", so getIp returns null for this
            // plugin.
            data.put("ipAddr", gateway.getIp());
            data.put("scanMethod", gateway.getScanMethod());
        }
    }

    /**
     * Shares the source's data and ings maps instead of duplicating them, because the getters hand
     * back the fields themselves; a later change to either map shows in both records.
     */
    public void copy(GatewayData gatewayData) {
        this.plugin = gatewayData.getPlugin();
        this.udn = gatewayData.getUdn();
        this.prio = gatewayData.getPrio();
        this.data = gatewayData.getData();
        this.ings = gatewayData.getIngs();
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getUdn() {
        return udn;
    }

    public void setUdn(String udn) {
        this.udn = udn;
    }

    public int getPrio() {
        return prio;
    }

    public void setPrio(int prio) {
        this.prio = prio;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public HashMap<String, Object> getIngs() {
        return ings;
    }

    public void setIngs(HashMap<String, Object> ings) {
        this.ings = ings;
    }

    public String getToken() {
        if (data != null) {
            // Returns null when data is absent or has no "token" key; a stored value that is not a
            // String makes the cast throw ClassCastException.
            return (String) data.get("token");
        }
        return null;
    }

    public String getIp() {
        String ip = null;
        if (data != null) {
            String urlBase = (String) data.get("urlBase");
            if (urlBase != null) {
                // extract ip address
                Pattern p = Pattern.compile("(http://)(\\S*)[/]");
                Matcher m = p.matcher(urlBase);
                try {
                    if (m.find()) {
                        ip = m.group(2);
                    }
                } catch (Exception e) {
                }
            }
        }
        // Null when data, its urlBase or a regex match is missing.
        return ip;
    }
}
