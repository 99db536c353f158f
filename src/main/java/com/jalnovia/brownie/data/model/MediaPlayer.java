package com.jalnovia.brownie.data.model;

/**
 * This class represents a media player in the data model.
 */
public class MediaPlayer extends Ingredient {
	
	public MediaPlayer() {
		super();
	}
	
	@Override
	public String toString() {
	    // Each call forces type to "media", so printing this object changes it.
	    this.type = "media";
	    return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
	}
}
