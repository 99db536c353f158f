package com.jalnovia.brownie.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * This class is a container class for provisioning parameters.<br/>
 * Uses the following data structure.<br/>
 * serviceId : {anon: anoncode, eco : { infostruct }}
 */
public class Provision {
    /**
     * Stored as the int from "anon". Only 1 means anonymous.
     */
    @SerializedName("anon")
    private int anonymous;
    private JsonObject eco;

    /**
     * This method return {@link Provision#anonymous} as a boolean value.
     *
     * @return True if anonycode is 1 else returns False.
     */
    public boolean isAnonymous() {
        return (anonymous == 1);
    }

    /**
     * This method extracts the Acccessory bridge address.
     *
     * @return The bridge address.
     */
    public String getAccessoryBridgeAddress() {
        // Returns null when eco is absent or has no "hk" member.
        if ((this.eco != null) && (this.eco.has("hk"))) {
            return this.eco.get("hk").getAsString();
        }
        return null;
    }
}
