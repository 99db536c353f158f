package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of a lock in data model.
 */
public class LockState extends State {

	public LockState() {
		super();
	}
	
	@Override
	public String toString() {
		// Only on is printed; -1 means it was never set.
		return String.format("{LockState \"on\":%d}", on);
	}
}
