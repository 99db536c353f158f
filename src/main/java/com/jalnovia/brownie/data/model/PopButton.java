/*
 * Holds one button as parsed from JSON, with its recipes in a map keyed by string and a MAC
 * address that is set in code and kept out of JSON.
 */
package com.jalnovia.brownie.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * This class describes the structure of a Pop Button.
 */
public class PopButton {
	public static String BUTTON_KEY = "buttons";

	/**
	 * Read from the JSON key "new"; isNew() is true only when the value is 1.
	 */
	@SerializedName("new")
	private int isNew;
	/**
	 * Writable through setKey but has no getter, and toString leaves it out.
	 */
	private String key;
	private String name;
	private String eco;
	private ButtonInfo info;
	private ButtonStatus status;
	private HashMap<String, Recipe> recipes;
	private int disabled;
	/**
	 * Transient, so Gson neither reads nor writes it.
	 */
	private transient String macAddress;

	public String getMACAddress() {
		return macAddress;
	}

	public void setMACAddress(String macId) {
		this.macAddress = macId;
	}

	@Override
	public String toString() {
		// Leaves the key, eco, the new flag and the MAC address out of the text.
		return String.format("{\"name\": %s, \"info\": {%s}, \"status\": %s, \"recipes\": {%s},  \"disabled\": %d}",
				name, info, status, recipes, disabled);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isNew() {
		return (isNew == 1);
	}

	public String getEco() {
		return eco;
	}

	public void setEco(String eco) {
		this.eco = eco;
	}

	public ButtonStatus getStatus() {
		return status;
	}

	public void setStatus(ButtonStatus status) {
		this.status = status;
	}

	public HashMap<String, Recipe> getRecipes() {
		return recipes;
	}

	public void setRecipes(HashMap<String, Recipe> recipes) {
		this.recipes = recipes;
	}

	public ButtonInfo getInfo() {
		return info;
	}

	public void setInfo(ButtonInfo info) {
		this.info = info;
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	public int getDisabled() {
		return disabled;
	}

	public void setDisabled(int disabled) {
		this.disabled = disabled;
	}
}
