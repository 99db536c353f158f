package com.jalnovia.brownie.data.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Bridge {
    /**
     * The name
     */
    private String name;

    /**
     * Flag indicating whether this is an mfi
     */
    private int mfi;

    /**
     * The firmware
     */
    private String fw;

    /**
     * The unit id
     */
    private String unitId;

    /**
     * The skin id
     */
    private int skinId;

    /**
     * The wifi mac address
     */
    private String wifi;

    /**
     * The status
     */
    private BridgeStatus status;

    /**
     * The SSID
     */
    private String ssid;

    /**
     * Button firmware versions keyed by skin id
     */
    private JsonObject btnFw;

    /**
     * The disabled status
     */
    private int disabled;

    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // Leaves out mfi, ssid and btnFw, so log lines do not show them.
        return String.format("{\"name\": %s, \"fw\": %s, \"unitId\": %s, "
                + "\"skinId\": %d, \"wifi\": %s, "
                + "\"status\": %s, \"disabled\": %d}", name, fw, unitId,
                skinId, wifi, status, disabled);
    }

    /**
     * Returns the name of this bridge
     *
     * @return Return the name of this bridge
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this bridge
     *
     * @param name the new name of this bridge
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns whether this is an mfi
     *
     * @return Returns true if mfi.
     */
    public boolean isMfi() {
        // Only exactly 1 counts as mfi; 0, 2 or -1 all read as false.
        return (mfi == 1);
    }

    /**
     * Sets whether this is an mfi
     *
     * @param mfi 1 if the device is an mfi
     */
    public void setMfi(int mfi) {
        this.mfi = mfi;
    }

    /**
     * Returns the firmware version
     *
     * @return the firmware version of this device
     */
    public String getFw() {
        return fw;
    }

    /**
     * Sets the firmware version
     *
     * @param fw - The firmware version
     */

    public void setFw(String fw) {
        this.fw = fw;
    }

    /**
     * Returns the unitId
     *
     * @return the unit id of this device
     */
    public String getUnitId() {
        return unitId;
    }

    /**
     * Sets the unitId
     *
     * @param unitId - The unit id
     */
    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Returns the skin id
     *
     * @return the skin id of this device
     */
    public int getSkinId() {
        // Held as an int, while getFW takes the skin id as a String, so callers convert it first,
        // e.g. 3 becomes "3".
        return skinId;
    }

    /**
     * Sets the skin id
     *
     * @param skinId - The skin id
     */
    public void setSkinId(int skinId) {
        this.skinId = skinId;
    }

    /**
     * Returns the wifi mac address
     *
     * @return the wifi mac address of this device
     */
    public String getWifi() {
        return wifi;
    }

    /**
     * Sets the wifi address
     *
     */
    public void setWifi(String mac) {
        wifi = mac;
    }

    /**
     * Returns the status of this device
     *
     * @return the status
     */
    public BridgeStatus getStatus() {
        return status;
    }

    /**
     * Sets the status
     *
     * @param status - The status
     */
    public void setStatus(BridgeStatus status) {
        this.status = status;
    }

    /**
     * Returns the SSID
     *
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Sets the SSID
     *
     * @param ssid - The ssid
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Sets the BtnFw
     *
     * @param btnFw - The button firmware version
     */
    public void setBtnFw(JsonObject btnFw) {
        this.btnFw = btnFw;
    }

    /**
     * Returns the JsonObject of button firmware version
     *
     * @return the JsonObject of button firmware version
     */
    public JsonObject getBtnFw() {
        return btnFw;
    }

    /**
     * Returns firmware version from JsonObject
     *
     * @param skinId - The skin id of button
     * @return the firmware version, or null if none is listed for the skin id
     */
    public String getFW(String skinId) {
        // With no btnFw set, every skin id yields null.
        if (btnFw != null) {
            for (Map.Entry<String, JsonElement> set :
                    btnFw.entrySet()) {
                // Keys are compared by equals, so a null skinId matches nothing and returns null;
                // "03" does not match "3".
                if (set.getKey().equals(skinId)) {
                    // The first matching key wins; e.g. btnFw {"3":"1.2.0"} with skinId "3"
                    // returns "1.2.0". A nested object value throws instead of returning null.
                    return set.getValue().getAsString();
                }
            }
        }
        return null;
    }

    /**
     * Returns the disabled value
     *
     * @return the disabled value
     */
    public int getDisabled() {
        // The raw int is returned; nothing here maps it to a boolean.
        return disabled;
    }

    /**
     * Sets the disabled value
     *
     * @param value - the disabled value
     */
    public void setDisabled(int value) {
        this.disabled = value;
    }
}
