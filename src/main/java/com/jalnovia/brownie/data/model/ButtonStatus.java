package com.jalnovia.brownie.data.model;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ButtonStatus {
    private String fw;
    private int battery;

    private long lastSeen;

    private String lastSeenBy;

    private int reset;

    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */

    public String toString() {
        // The reset flag is not printed.
        return String.format("{\"battery\": %d, \"lastSeen\": %d, "
                        + "\"lastSeenBy\": %s, \" fw \": %s}", battery,
                lastSeen, lastSeenBy, fw);
    }

    /**
     * Returns the firmware version of the device
     * @return The firmware version
     */
    public String getFw() {
        return fw;
    }

    /**
     * Returns the battery level of the device
     *
     * @return The battery level
     */
    public int getBattery() {
        return battery;
    }

    /**
     * Sets the battery level
     *
     * @param battery the new battery level
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Returns the last seen time of the device
     *
     * @return The last seen time
     */

    public long getLastSeen() {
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

    /**
     * Returns the last seen by information
     *
     * @return The last seen by information
     */

    public String getLastSeenBy() {
        return lastSeenBy;
    }

    /**
     * Sets the last seen by information
     *
     * @param lastSeenBy last seen by information
     */
    public void setLastSeenBy(String lastSeenBy) {
        this.lastSeenBy = lastSeenBy;
    }

    /**
     * Returns the flag indicating whether the button is in a reset state
     *
     * @return True if reset, false otherwise.
     */
    public boolean isReset() {
        // Only exactly 1 means reset; any other value, including the default 0, reads as false.
        return (reset == 1);
    }

    /**
     * Sets the reset state
     *
     * @param reset The new reset state
     */
    public void setReset(int reset) {
        this.reset = reset;
    }
}
