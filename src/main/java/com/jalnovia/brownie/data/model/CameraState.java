package com.jalnovia.brownie.data.model;

/**
 * Represents the state values of a camera
 *
 */
public class CameraState extends State {
    /**
     * The notify setting
     */
    private int nt = -1;

    /**
     * The privacy mode value
     */
    private int pm = -1;

    /**
     * The record mode value
     */
    private int rec = -1;

    /**
     * The duration value
     */
    private int dur = -1;

    /**
     * Returns the notification setting
     *
     * @return The value of the notification setting
     */
    public int getNotify() {
        // The accessor name differs from the field nt; renaming one does not rename the other.
        return nt;
    }

    /**
     * Sets the notification setting
     *
     * @param not The value of the notification setting
     */
    public void setNotify(int not) {
        nt = not;
    }

    /**
     * Returns the privacy mode setting
     *
     * @return The value of the privacy mode setting
     */
    public int getPm() {
        return pm;
    }

    /**
     * Sets the privacy mode setting
     *
     * @param pm The value of the privacy mode setting
     */
    public void setPm(int pm) {
        this.pm = pm;
    }

    /**
     * Returns the record mode setting
     *
     * @return The value of the record mode setting
     */
    public int getRec() {
        return rec;
    }

    /**
     * Sets the record mode setting
     *
     * @param rec The value of the record mode setting
     */
    public void setRec(int rec) {
        this.rec = rec;
    }

    /**
     * Returns the duration value
     *
     * @return The value of the duration
     */
    public int getDuration() {
        return dur;
    }

    /**
     * Sets the duration
     *
     * @param duration The value of the duration
     */
    public void setDuration(int duration) {
        this.dur = duration;
    }

    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // The on value comes from the parent State; every other value prints as -1 until it is
        // set.
        return String.format("{CameraState \"on\":%d, \"pm\":%d, \"nt\":%d, \"rec\":%d, \"dur\":%d}",
                on, pm, nt, rec, dur);
    }
}
