package com.jalnovia.brownie.data.model;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ButtonInfo {
    private String unitId;
    private int skinId;
    private int color;

    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */

    public String toString() {
        // The output has no enclosing braces, so it is a list of members rather than a standalone
        // object.
        return String.format("\"unitId\": %s, \"skinId\": %d, \"color\": %d",
                unitId, skinId, color);
    }

    /**
     * Returns the unit id of the device
     *
     * @return The unitId
     */
    public String getUnitId() {
        return unitId;
    }

    /**
     * Sets the unit id of this device
     *
     * @param unitId the new unit id of the device
     */
    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Returns the skinId number
     *
     * @return The skin id of this device
     */
    public int getSkinId() {
        return skinId;
    }

    /**
     * Sets the skin id
     *
     * @param skinId the skin id of this device
     */
    public void setSkinId(int skinId) {
        this.skinId = skinId;
    }

    /**
     * Returns the color number of the device
     *
     * @return The color value of this device
     */
    public int getColor() {
        return color;
    }

    /**
     * Sets the color num
     *
     * @param color the color value of this device
     */
    public void setColor(int color) {
        this.color = color;
    }
}
