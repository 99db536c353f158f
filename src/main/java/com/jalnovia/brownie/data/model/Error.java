package com.jalnovia.brownie.data.model;

import java.util.HashMap;

/**
 * This class holds the error references read by ErrorMsgManager, wrapped under "err".
 */
public class Error {
	private HashMap<String, Object> err;

	@Override
	public String toString() {
		return String.format("{\"err\": %s}", err);
	}
}
