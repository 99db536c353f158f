package com.jalnovia.brownie.data.model;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BridgeStatus {
    /**
     * The addButtonMode
     */

    private int addButtonMode;

    /**
     * The updateButtonMode
     */
    private int updateButtonMode;
    /**
     * The connected
     */
    private int connected;

    /**
     * The fwUpdating
     */
    private int fwUpdating;

    /**
     * The last seen time
     */
    private long lastSeen;

    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // Prints updateButtonMode before addButtonMode, which differs from the field order;
        // anything that parses these lines should go by key, not position.
        return String.format(
                "{\"updateButtonMode\": %d,\"addButtonMode\": %d, \"connected\": %d, "
                        + "\"fwUpdating\": %d, \"lastSeen\": %d}",
                updateButtonMode, addButtonMode, connected, fwUpdating, lastSeen);
    }

    /**
     * Returns the addButtonMode
     *
     * @return The addButtonMode
     */

    public int getAddButtonMode() {
        return addButtonMode;
    }

    /**
     * Sets the addButtonMode
     *
     * @param addButtonMode the addButtonMode
     */

    public void setAddButtonMode(int addButtonMode) {
        this.addButtonMode = addButtonMode;
    }

    /**
     * Returns the updateButtonMode
     *
     * @return The updateButtonMode
     */

    public int getUpdateButtonMode() {
        return updateButtonMode;
    }

    /**
     * Sets the updateButtonMode
     *
     * @param updateButtonMode the updateButtonMode
     */

    public void setUpdateButtonMode(int updateButtonMode) {
        this.updateButtonMode = updateButtonMode;
    }

    /**
     * Returns the connected value
     *
     * @return The connected value
     */
    public int getConnected() {
        return connected;
    }

    /**
     * Sets the connected value
     *
     * @param connected the connected value
     */
    public void setConnected(int connected) {
        this.connected = connected;
    }

    /**
     * Returns the fwUpdating value
     *
     * @return The fwUpdating value
     */
    public int getFwUpdating() {
        return fwUpdating;
    }

    /**
     * Sets the fwUpdating value
     *
     * @param fwUpdating the fwUpdating value
     */
    public void setFwUpdating(int fwUpdating) {
        this.fwUpdating = fwUpdating;
    }

    /**
     * Returns the last seen time
     *
     * @return The last seen time
     */
    public long getLastSeen() {
        // A long timestamp that reads as 0 until set.
        return lastSeen;
    }

    /**
     * Sets the last seen time
     *
     * @param lastSeen the last seen time
     */
    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
