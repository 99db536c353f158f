package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.model.AbstractScene;

import java.util.HashMap;

/**
 * This class represents a gateway scene in the data model. def maps each ingredient id the scene
 * sets to its state.
 */
public class Scene {
	protected String devType;
	protected String name;
	protected int hidden;
	protected HashMap<String, Object> caps;
	protected HashMap<String, Object> data;
	protected HashMap<String, Object> def;

	public Scene() {
		super();
	}

	/**
	 * Builds this scene from a scene found on a gateway of the given plugin.
	 */
	public void copy(final String plugin, final AbstractScene scene) {
		this.devType = scene.getDevType();
		this.name = scene.getName();
		HashMap<String, Object> sceneCaps = scene.getCapabilities();
		this.caps = (sceneCaps != null) ? new HashMap<>(sceneCaps) : null;
		HashMap<String, Object> devices = scene.getSupportedDevices();
		this.def = (devices != null) ? new HashMap<>(devices) : null;
	}

	@Override
	public String toString() {
		return String.format("{\"devType\": %s, \"name\": %s, \"hidden\": %d, \"caps\": {%s}, \"data\": {%s}, \"def\": {%s}}",
				devType, name, hidden, caps, data, def);
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getHidden() {
		return hidden;
	}

	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	public HashMap<String, Object> getCaps() {
		return caps;
	}

	public void setCaps(HashMap<String, Object> caps) {
		this.caps = caps;
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

	public HashMap<String, Object> getDef() {
		return def;
	}
}
