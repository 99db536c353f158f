package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of a Harmony hub in data model.
 */
public class HarmonyHubState extends State {
	/**
	 * Stays null until setScn is called, and toString then prints null.
	 */
	private String scn;
	
	public HarmonyHubState() {
        super();
    }

    public String getScn() {
        return scn;
    }

    public void setScn(String scn) {
        this.scn = scn;
    }

    @Override
	public String toString() {
		return String.format("{HActivityState \"on\":%d, \"scn\":%s}", on, scn);
	}
}
