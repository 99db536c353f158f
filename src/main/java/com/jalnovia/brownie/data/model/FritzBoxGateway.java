/*
 * Describes a fixed gateway entry for the discovery framework: the constructor fills the inherited
 * plugin, udn, name, make, model and prio fields with constant values, and a user name and
 * password are kept alongside. Every overridden hook either does nothing or returns a fixed value
 * (0, false or null), so discovery data passed in is ignored.
 */
package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.PairingMonitor;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.DiscoveryResponse;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class FritzBoxGateway extends AbstractGateway {

    private String userName;
    private String password;

    public FritzBoxGateway() {
        plugin = "fritzbox";
        udn = "fb_static_udn";
        name = "FRITZ!box";
        make = "AVM";
        model = "FRITZbox";
        prio = 1;
    }

    @Override
    public void setCapabilities(DiscoveryResponse resp) {

    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse resp) {

    }

    @Override
    public int getIncompleteList() {
        return 0;
    }

    @Override
    public void setData(HashMap<String, Object> data) {

    }

    /**
     * Returns null instead of a pairing task, so a caller must check the result before submitting
     * it to an executor.
     */
    @Override
    public Callable<Void> startPairing(PairingMonitor pairingMonitor) {
        return null;
    }

    @Override
    public void stopPairing() {

    }

    /**
     * Reports false for every version string, including null.
     */
    @Override
    public boolean isAvailable(String haloVersion) {
        return false;
    }

    @Override
    public void updatePairStopped() {

    }

    @Override
    public Callable<AbstractGateway> enumerate() {
        return null;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
