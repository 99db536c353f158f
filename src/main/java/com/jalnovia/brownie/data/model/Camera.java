package com.jalnovia.brownie.data.model;

/**
 * Bean representing a camera
 *
 */
public class Camera extends Ingredient {

    /**
     * Creates an empty camera
     */
    public Camera() {
        super();
    }
    /**
     * Sets the type to "camera" and returns a JSON-like representation, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // Logging has a side effect: it assigns type, so type reads "camera" after the first
        // toString call.
        type = "camera";
        return String.format(
                "{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}",
                type, name, hidden, caps, data);
    }
}
