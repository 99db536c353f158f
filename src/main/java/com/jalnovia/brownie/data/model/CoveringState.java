package com.jalnovia.brownie.data.model;

/**
 * Represents the state values of a covering
 *
 */
public class CoveringState extends State {
    /**
     * The position of the covering, if any
     */
    private int pos = -1;

    /**
     * The scenario assigned to the covering, if any
     */
    private String scn;

    /**
     * Returns the position
     *
     * @return The position
     */
    public int getPos() {
        return pos;
    }

    /**
     * Sets the position of the covering
     *
     * @param pos Position of the covering
     */
    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Returns the scenario id
     *
     * @return The scenario id being used
     */
    public String getScn() {
        return scn;
    }

    /**
     * Sets the scenario id
     *
     * @param scn The scenario id to use
     */
    public void setScn(String scn) {
        this.scn = scn;
    }

    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        return String.format("{CoveringState \"on\":%d, \"pos\": %d, \"scn\":%s}",
                on, pos, scn);
    }
}
