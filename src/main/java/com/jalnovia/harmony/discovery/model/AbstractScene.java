/*
 * Plain mutable holder with no logic beyond toString and no equals or hashCode of its own, so two
 * scenes are equal only when they are the same object. The getters return the stored maps and list
 * themselves, so a caller that edits them edits the scene.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for a scene reported by a gateway. supportedDevices maps each device id the scene sets to
 * its state; groupIds lists the groups (rooms) the scene belongs to.
 */
public abstract class AbstractScene {

    protected String id;
    protected String type;
    protected String devType;
    protected String name;
    protected HashMap<String, Object> capabilities;
    protected HashMap<String, Object> supportedDevices;
    protected ArrayList<String> groupIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Null until setSupportedDevices is called, because no empty map is created by default.
     */
    public HashMap<String, Object> getSupportedDevices() {
        return supportedDevices;
    }

    public void setSupportedDevices(HashMap<String, Object> supportedDevices) {
        this.supportedDevices = supportedDevices;
    }

    /**
     * Null until set, in the same way as the maps.
     */
    public ArrayList<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(ArrayList<String> groupIds) {
        this.groupIds = groupIds;
    }

    @Override
    public String toString() {
        // Null fields print as "null". Each map prints with HashMap.toString inside the added
        // braces, so its braces appear twice: a scene whose device d1 is "on" shows devices:
        // {{d1=on}}.
        return String.format("{id: %s, type: %s, devType: %s, name: %s, capabilities: {%s}, devices: {%s}, groups: %s}",
                id, type, devType, name, capabilities, supportedDevices, groupIds);
    }
}
