package com.jalnovia.brownie.data.model;

/**
 * This class describes a button stored in the old format, which carries no recipes.
 */
public class OldPopButton {
	private String key;
	private String name;
	private ButtonInfo info;
	private ButtonStatus status;

	@Override
	public String toString() {
		return String.format("{\"name\": %s, \"info\": {%s}, \"status\": %s}", name, info, status);
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public ButtonInfo getInfo() {
		return info;
	}

	public ButtonStatus getStatus() {
		return status;
	}
}
