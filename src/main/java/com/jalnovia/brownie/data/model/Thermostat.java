package com.jalnovia.brownie.data.model;

/**
 * This class represents a Thermostat in the data model.
 */
public class Thermostat extends Ingredient {

	public Thermostat() {
		super();
	}
	
	@Override
	public String toString() {
	    // Each call forces type to "thermostat", so printing this object changes it.
	    this.type = "thermostat";
	    return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
	}
}
