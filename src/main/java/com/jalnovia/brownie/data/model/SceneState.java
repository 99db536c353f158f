package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of a Scene in the data model.
 */
public class SceneState extends State {

	/**
	 * Only carries on, which stays -1 until set.
	 */
	public SceneState() {
        super();
    }
}
