package com.jalnovia.brownie.data.model;

import java.util.HashMap;

@SuppressWarnings({"unused", "WeakerAccess"})
public class App {
    private AppConfigPolicies policies;

    private User user;

    /**
     * gateways: { gateway id : Gateway }
     */
    private HashMap<String, Gateway> gateways;

    /**
     * bridges:  { bridge id: Bridge }
     */
    private HashMap<String, Bridge> bridges;

    /**
     * All records of our buttons:  { button id: PopButton }
     */
    private HashMap<String, PopButton> buttons;

    /**
     * Records of buttons in the old format: { button id: OldPopButton }
     */
    private HashMap<String, OldPopButton> oldButtons;

    private EventInfo lastEvent;

    private Provision prov;

    // True once each button's map key has been copied into it; any new buttons map clears it
    // again.
    private boolean isButtonIdComputed;

    private long lastUpdated;

    private long created;

    /**
     * Constructor, default no fields set
     */
    public App() {
        isButtonIdComputed = false;
    }

    /**
     * Returns the last updated timestamp
     * @return The date the application was updated locally
     */
    public long getLastUpdated() {  return lastUpdated; }

    /**
     * Sets the last updated timestamp
     * @param millisecs The date the application was modified locally
     */
    public void setLastUpdated(long millisecs) {  lastUpdated = millisecs;  }
    /**
     * Returns a JSON-like representation of the object, used for logging
     *
     * @return The toString representation of the object
     */
    public String toString() {
        // Reads the buttons field directly, so logging never starts the MAC copy that getButtons
        // performs.
        return String.format(
                "{\"create\":%d, \"user\": %s, \"bridges\":{%s}, \"gateways\":{%s}, \"buttons\":{%s}" +
                        "}, \"oldButtons\":{%s}, \"policies\": %s}",
                        created, user, bridges, gateways,
                        buttons, oldButtons, policies);

    }

    /**
     * Returns the created time stamp
     * @return The created timestamp in millisecs as an unsigned long
     */
    public long getCreated() {
        return created;
    }

    /**
     * Sets the created time stamp
     * @param created The created timestamp in millisecs as an unsigned long
     */
    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Returns the user object
     *
     * @return Returns the user object
     */

    public User getUser() {
        return user;
    }

    /**
     * Sets the user object
     *
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the bridge collection
     *
     * @return Returns the bridge collection
     */
    public HashMap<String, Bridge> getBridges() {
        return bridges;
    }

    /**
     * Sets the bridge collection
     *
     */
    public void setBridges(HashMap<String, Bridge> bridges) {
        this.bridges = bridges;
    }

    /**
     * Returns the gateway collection
     *
     * @return Returns the gateway collection
     */
    public HashMap<String, Gateway> getGateways() {
        return gateways;
    }


    /**
     * Sets the gateway collection
     *
     */
    public void setGateways(HashMap<String, Gateway> gateways) {
        this.gateways = gateways;
    }

    /**
     * Returns the buttons data
     *
     * @return Returns the buttons data
     */
    public HashMap<String, PopButton> getButtons() {
        // The MAC copy runs lazily on first access, so setButtons can stay cheap; buttons added to
        // the returned map later are not filled in until setButtons is called again.
        if (!isButtonIdComputed) {
            initializeButtonId();
        }
        return buttons;
    }

    /**
     * Returns the old buttons data
     *
     * @return Returns the old buttons data
     */
    public HashMap<String, OldPopButton> getOldButtons() {
        return this.oldButtons;
    }

    /**
     * Returns the last event data
     *
     * @return Returns the last event data
     */
    public EventInfo getLastEvent() {
        return lastEvent;
    }

    /**
     * Returns the provision data
     *
     * @return Returns the provision data
     */
    public Provision getProvision() {
        return prov;
    }

    /**
     * Copies each button's map key into the button as its MAC address
     */
    private void initializeButtonId() {
        // A null or empty map is still marked as computed, so later calls skip the loop.
        if (buttons != null && buttons.size() > 0) {
            for (String id : buttons.keySet()) {
                // A null value in the map would throw here, because every entry is dereferenced.
                PopButton button = buttons.get(id);
                // The map key is the only place the button id lives, e.g. key "AA:BB" gives that
                // button the MAC "AA:BB".
                button.setMACAddress(id);
            }
        }
        isButtonIdComputed = true;
    }

    /**
     * Sets the button collection
     *
     * @param buttons - The buttons to be set
     */
    public void setButtons(HashMap<String, PopButton> buttons) {
        this.buttons = buttons;
        // Forces the next getButtons to copy keys into the new map's buttons.
        isButtonIdComputed = false;
    }

    /**
     * Returns the policies
     * @return Returns the policies
     */
    public AppConfigPolicies getPolicies() {
        return policies;
    }

    /**
     * Sets the policies
     */
    public void setPolicies(AppConfigPolicies policies) {
        this.policies = policies;
    }
}
