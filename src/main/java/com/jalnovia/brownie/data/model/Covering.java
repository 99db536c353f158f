package com.jalnovia.brownie.data.model;

/**
 * Bean representing a covering
 *
 */
public class Covering extends Ingredient {

    /**
     * Creates an empty covering
     */
    public Covering() {
        super();
    }

    /**
     * Sets the type to "cover" and returns a JSON-like representation, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // Logging has a side effect: it assigns type, so type reads "cover" after the first
        // toString call.
        type = "cover";
        return String.format(
                "{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\": {%s}, \"data\": {%s}}",
                type, name, hidden, caps, data);
    }
}
