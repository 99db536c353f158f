package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.model.AbstractDevice;

import java.util.HashMap;

/**
 * This class represents an ingredient (a device of a gateway) in the data model. The concrete
 * class is picked from "type" by IngredientAdapter.
 */
public class Ingredient {
	protected String type;
	protected String name;
	/**
	 * 1 when the user hid the ingredient, 0 otherwise.
	 */
	protected int hidden;
	protected HashMap<String, Object> caps;
	protected HashMap<String, Object> data;
	/**
	 * The map keys of the gateway's ingredient map and of the app's gateway map. Transient, so
	 * they are set locally after parsing and never sent back.
	 */
	private transient String id;
	private transient String gatewayId;

	public Ingredient() {
		super();
	}

	/**
	 * Refreshes this stored ingredient from the same device found again: name and capabilities
	 * follow the device, hidden and data stay.
	 *
	 * @return true when something changed.
	 */
	public boolean copy(AbstractDevice device) {
		boolean hasChanged = false;
		String newName = device.getName();
		if (newName != null && !newName.equals(name)) {
			name = newName;
			hasChanged = true;
		}
		HashMap<String, Object> newCaps = device.getCapabilities();
		if (newCaps != null && !sameCaps(newCaps, caps)) {
			caps = new HashMap<>(newCaps);
			hasChanged = true;
		}
		return hasChanged;
	}

	/**
	 * Stored capabilities come back from JSON as Doubles (1.0) while discovery gives Integers (1),
	 * so numbers are compared by value.
	 */
	private static boolean sameCaps(HashMap<String, Object> a, HashMap<String, Object> b) {
		if (b == null || a.size() != b.size()) {
			return false;
		}
		for (String key : a.keySet()) {
			Object va = a.get(key);
			Object vb = b.get(key);
			if (va instanceof Number && vb instanceof Number) {
				if (((Number) va).doubleValue() != ((Number) vb).doubleValue()) {
					return false;
				}
			} else if (!b.containsKey(key) || (va == null ? vb != null : !va.equals(vb))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds this ingredient from a newly discovered device of the given plugin. Subclasses add
	 * plugin specific data.
	 */
	public void copy(final String plugin, final AbstractDevice device) {
		this.type = device.getType();
		this.name = device.getName();
		this.hidden = 0;
		HashMap<String, Object> deviceCaps = device.getCapabilities();
		this.caps = (deviceCaps != null) ? new HashMap<>(deviceCaps) : null;
	}

	@Override
	public String toString() {
		return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
}
