/*
 * Row model for the discovery list holding either a gateway name or an ingredient; each
 * constructor fills only its own field and leaves the other null.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import com.jalnovia.brownie.data.model.Ingredient;

public class DeviceDiscoveryItems {

    public String mGatewayName;

    public Ingredient mIngredient;

    public DeviceDiscoveryItems(String name) {
        mGatewayName = name;
    }

    public String getGatewayName() {
        return mGatewayName;
    }

    public DeviceDiscoveryItems(Ingredient ingredient) {
        mIngredient = ingredient;
    }

    public Ingredient getIngredient() {
        return mIngredient;
    }

}
