package com.jalnovia.brownie.data.model;

import java.util.HashMap;

/**
 * Bean representing a default endpoint configuration explicitly used by
 * this application.
 *
 */
public class AppConfig {
    /**
     * The policies
     */
    private AppConfigPolicies policies;

    /**
     * The latest available
     */
    private String latest;

    /**
     * The support site
     */
    private AppConfigSupport support;

    /**
     * The ignore entries
     */
    private HashMap<String, Object> ignore;

    /**
     * The service list
     */
    private AppConfigSvcs svcs;

    /**
     * Returns the supported services
     *
     * @return Returns the supported services
     */
    public AppConfigSvcs getSvcs() {
        // Returns the stored object itself, so changes made by the caller affect this config.
        return svcs;
    }

    /**
     * Sets the supported app services
     *
     */
    public void setSvcs(AppConfigSvcs s) {
        svcs = s;
    }

    /**
     * Returns the ignore paths
     *
     * @return Returns the ignore paths
     */
    public HashMap<String, Object> getIgnore() {
        // Values are untyped Objects, so each reader must check and cast what it finds.
        return ignore;
    }

    /**
     * Sets the ignore paths
     *
     */
    public void setIgnore(HashMap<String, Object> i) {
        // The map is stored as given, not copied, and may be null.
        ignore = i;
    }

    /**
     * Returns the latest
     *
     * @return Returns the latest
     */
    public String getLatest() {
        return latest;
    }

    /**
     * Sets the latest
     *
     */
    public void setLatest(String l) {
        latest = l;
    }

    /**
     * Returns the support data
     *
     * @return Returns the support data
     */
    public AppConfigSupport getSupport() {
        return support;
    }

    /**
     * Sets the support data
     *
     */
    public void setSupport(AppConfigSupport s) {
        support = s;
    }

    /**
     * Returns the policies
     *
     * @return Returns the policies
     */
    public AppConfigPolicies getPolicies() {
        return policies;
    }

    /**
     * Sets the policies
     *
     */
    public void setPolicies(AppConfigPolicies p) {
        policies = p;
    }
}
