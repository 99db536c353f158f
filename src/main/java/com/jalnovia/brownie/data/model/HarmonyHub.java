package com.jalnovia.brownie.data.model;

/**
 * This class represents a Harmony hub in the data model.
 */
public class HarmonyHub extends Ingredient {

	public HarmonyHub() {
		super();
	}

	@Override
	public String toString() {
	    // Each call forces type to "lamp", so printing this object changes it.
	    this.type = "lamp";
	    return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
	}
}
