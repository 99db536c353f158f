/*
 * Ingredient whose toString prints its inherited fields and tags the object as unknown.
 */
package com.jalnovia.brownie.data.model;

public class UnKnown extends Ingredient{


    public UnKnown() {
    }

    @Override
    public String toString() {
        // The inherited type field is overwritten on every toString call, so printing also changes
        // the object.
        type = "unknown";
        return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
    }

}
