package com.jalnovia.brownie.data.model;

/**
 * This class represents a lock in the data model.
 */
public class Lock extends Ingredient {

	public Lock() {
		super();
	}
	
	@Override
	public String toString() {
	    // Each call forces type to "lock", so printing this object changes it.
	    this.type = "lock";
	    return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
	}
}
