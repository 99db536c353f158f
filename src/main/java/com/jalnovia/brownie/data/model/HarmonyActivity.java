package com.jalnovia.brownie.data.model;

/**
 * This class represents a Harmony activity in the data model.
 */
public class HarmonyActivity extends Scene {

	/**
	 * Adds nothing to Scene; every field comes from the base class.
	 */
	public HarmonyActivity() {
		super();
	}
}
