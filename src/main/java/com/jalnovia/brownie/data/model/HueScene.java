package com.jalnovia.brownie.data.model;

/**
 * This class represents an Hue group scene in the data model.
 */
public class HueScene extends Scene {

    /**
     * Default constructor.
     */
    public HueScene() {
		// Adds nothing to Scene; every field comes from the base class.
		super();
    }
}
