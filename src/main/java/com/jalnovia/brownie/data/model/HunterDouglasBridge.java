package com.jalnovia.brownie.data.model;

/**
 * This class represents a Hunter Douglas bridge in the data model.
 */
public class HunterDouglasBridge extends Ingredient {

    /**
     * Default constructor.
     */
    public HunterDouglasBridge() {
        super();
    }

    @Override
    public String toString() {
        // Each call forces type to "cover", so printing this object changes it.
        this.type = "cover";
        return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\": {%s}, \"data\": {%s}}", type, name, hidden, caps, data);
    }
}
