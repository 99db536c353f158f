package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of a Harmony Activity in data model.
 */
public class HarmonyActivityState extends State {

	/**
	 * Only carries on, which stays -1 until set.
	 */
	public HarmonyActivityState() {
        super();
    }
}
