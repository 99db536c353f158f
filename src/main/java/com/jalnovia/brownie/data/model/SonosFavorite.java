package com.jalnovia.brownie.data.model;

/**
 * This class represents a sonos favorite in the data model.
 */
public class SonosFavorite extends Scene {

	public SonosFavorite() {
		// Adds nothing to Scene; every field comes from the base class.
		super();
	}
}
