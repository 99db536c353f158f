package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.model.AbstractDevice;

import java.util.HashMap;

/**
 * This class represents a lamp in the data model.
 */
public class Lamp extends Ingredient {

	public Lamp() {
		super();
	}
	
	@Override
	public boolean copy(AbstractDevice device) {
	    // A change reported by the base copy also counts as a change here.
	    boolean hasChanged = super.copy(device);
	    if ((this.data != null) && (this.data.containsKey("ip"))) {
	        String oldIp = (String) this.data.get("ip");
	        String newIp = device.getIp();
            // validate
            if(oldIp == null) {
                // A first address is written and true is returned at once; if both old and new are
                // null, nothing happens.
                if(newIp != null) {
                    this.data.put("ip", String.format("http://%s/", newIp));
                    return true;
                }
            } else if(newIp == null) {
                // The device no longer reports an address, so the entry is dropped.
                this.data.remove("ip");
                return true;
            }
            if((oldIp != null) && (!oldIp.equals(String.format("http://%s/", newIp)))) {
                this.data.put("ip", String.format("http://%s/", newIp));
                hasChanged = true;
            }
	    }
	    return hasChanged;
    }

	@Override
	public void copy(final String plugin, final AbstractDevice device) {
	    super.copy(plugin, device);
        // copy device customizations
	    if ("lifx".equals(plugin)) {
	        // Replaces whatever data the base copy produced.
	        data = new HashMap<>(1);
	        String ip = device.getIp();
			if (ip != null) {
				data.put("ip", String.format("http://%s/", ip));
			}
	    }
    }
	
	@Override
	public String toString() {
	    // Also sets type to "lamp" as a side effect.
	    this.type = "lamp";
	    return String.format("{\"type\": %s, \"name\": %s, \"hidden\": %d, \"caps\":{%s}, \"data\": {%s}}", type, name, hidden, caps, data);
	}
}
