package com.jalnovia.brownie.data.model;

/**
 * This class represents the state of a media player in data model.
 */
public class MusicState extends State {
	private int vol;
	private String scn;
	private int skp;

    /**
     * Base constructor. Initializes state defaults.
     */
	public MusicState() {
        // -1 marks vol and skp as unset, like on in State; scn stays null.
        super();
        this.vol = -1;
        this.skp = -1;
    }
	
	public int getVol() {
		return vol;
	}

	public void setVol(int vol) {
		this.vol = vol;
	}

	public String getScn() {
		return scn;
	}

	public void setScn(String scn) {
		this.scn = scn;
	}

	public int getSkp() {
		return skp;
	}
	
	public void setSkp(int skp) {
		this.skp = skp;
	}
	
	@Override
	public String toString() {
		return String.format("{MusicState \"on\":%d, \"vol\":%d, \"scn\":%s, \"skp\":%d}", on, vol, scn, skp);
	}
}
