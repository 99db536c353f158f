package com.jalnovia.brownie.data.model;

import java.util.HashMap;

/**
 * This class represents the bridge system and its gateway registry.<br/>
 * sys{<br/>
 * gws: {gateway id: {gateway data}}<br/>
 * }
 */
public class System {
	/**
	 * Keyed by gateway id. It is null until set, and toString then prints null.
	 */
	private HashMap<String, GatewayData> gws;
	
	public HashMap<String, GatewayData> getGws() {
		return gws;
	}

	public void setGws(HashMap<String, GatewayData> gws) {
		this.gws = gws;
	}
	
	@Override
	public String toString() {
		return String.format("{\"gws\": %s}", gws);
	}
}
