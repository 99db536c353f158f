package com.jalnovia.brownie.data.model;

import java.util.HashMap;

/**
 * This container class maps a group of ingredients.
 */
public class IngredientGroup extends HashMap<String, Object> {
    private static final long serialVersionUID = -3711752583672481090L;

    /**
     * Base constructor. Initializes underlying collection.
     */
	public IngredientGroup() {
		super();
	}

    /**
     * Name and type live in fields, not map entries, because put routes those two keys here.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private String type;

    /**
     * Adds a set of {@link IngredientGroup} entries.
     *
     * @param map A {@link HashMap} of {@link IngredientGroup} entries to be added.
     */
    public void setDeviceGroups(final HashMap<String, Object> map) {
        super.putAll(map);
    }

    /**
	 * Hides the group entries when accessing this instance as the data source.
	 *
	 * @return Always null.
	 */
	public HashMap<String, Object> getDevices() {
		// Returns null on every call, whatever entries the map holds.
		return null;
	}

	@Override
	public Object put(String key, Object value) {
        // "name" and "type" values are cast to String, so other types throw ClassCastException.
        // Like Map.put, the previous value is returned.
        if ("name".equals(key)) {
            final String oldName = this.name;
            this.name = (String)value;
            return oldName;
        } else if("type".equals(key)) {
            final String oldType = this.type;
            this.type = (String)value;
            return oldType;
        }
		return super.put(key, value);
	}
}
