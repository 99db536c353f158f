/*
 * Maps the sign-in reply, with SerializedName binding short JSON keys to readable fields, and
 * answers lookups into the nested config map. Each lookup walks a fixed path under cfg; for
 * example, getDatabaseUri reads cfg.svcs.db and getMinVersion reads cfg.ver.min. Each lookup
 * returns null as soon as any level is missing. toString rebuilds the same tree from those lookups
 * rather than printing the raw map.
 */
package com.jalnovia.brownie.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the response for sign in which will have the information on the connected
 * remote web service and important web service uris.
 */
public class SignInResponse {

    @SerializedName("at")
    private String accessToken;

    @SerializedName("ft")
    private String fireBaseToken;

    /**
     * Copied as a long; this class does not interpret its unit.
     */
    @SerializedName("ttl")
    private long timeToLive;

    /**
     * Gson stores nested JSON objects in this map as maps, which the private helpers cast to
     * Map<String, Object>.
     */
    @SerializedName("cfg")
    private HashMap<String, Object> appConfig;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public HashMap<String, Object> getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(HashMap<String, Object> appConfig) {
        this.appConfig = appConfig;
    }

    public String getWebServiceUri() {
        return getServiceUri("ws");
    }

    public String getDatabaseUri() {
        return getServiceUri("db");
    }

    public String getLipUri() {
        return getServiceUri("lip");
    }

    /**
     * The path is cfg.svcs.<uriType>; a value that is not a String, or an svcs entry that is not a
     * map, makes the cast throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private String getServiceUri(final String uriType) {
        if (this.appConfig == null) {
            return null;
        }
        String serviceUri = null;
        if (this.appConfig.containsKey("svcs")) {
            final Map<String, Object> svcs = (Map<String, Object>)this.appConfig.get("svcs");
            if (svcs != null) {
                if (svcs.containsKey(uriType)) {
                    serviceUri = (String)svcs.get(uriType);
                }
            }
        }
        return serviceUri;
    }

    /**
     * Reads cfg.svcs.sus.url.
     */
    public String getSusUri() {
        Map<String, Object> sus = getSus();
        if (sus != null) {
            // SUS Endpoint URI
            if (sus.containsKey("url")) {
                return (String)sus.get("url");
            }
        }
        return null;
    }

    /**
     * Reads cfg.svcs.sus.ch.
     */
    public String getSusChannel() {
        Map<String, Object> sus = getSus();
        if (sus != null) {
            // SUS Channel
            if (sus.containsKey("ch")) {
                return (String)sus.get("ch");
            }
        }
        return null;
    }

    /**
     * Shared step for the two sus getters; returns null when cfg, svcs or sus is missing or null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getSus() {
        if (this.appConfig == null) {
            return null;
        }
        Map<String, Object> sus = null;
        if (this.appConfig.containsKey("svcs")) {
            final Map<String, Object> svcs = (Map<String, Object>)this.appConfig.get("svcs");
            if (svcs != null) {
                // SUS
                if (svcs.containsKey("sus")) {
                    sus = (Map<String, Object>)svcs.get("sus");
                }
            }
        }
        return sus;
    }

    public String getMinVersion() {
        return getVersion("min");
    }

    public String getMaxVersion() {
        return getVersion("max");
    }

    /**
     * Unlike the service URIs, the app URI is read from cfg.ver, next to the version bounds.
     */
    public String getAppUri() {
        return getVersion("url");
    }

    /**
     * The path is cfg.ver.<versionType>; versions are returned as the stored strings, with no
     * parsing or comparison.
     */
    @SuppressWarnings("unchecked")
    private String getVersion(final String versionType) {
        if (this.appConfig == null) {
            return null;
        }
        String version = null;
        // App version
        if (this.appConfig.containsKey("ver")) {
            final Map<String, Object> ver = (Map<String, Object>)this.appConfig.get("ver");
            if (ver != null) {
                if (ver.containsKey(versionType)) {
                    version = (String)ver.get(versionType);
                }
            }
        }
        return version;
    }

    public String getFireBaseToken() {
        return fireBaseToken;
    }

    public void setFireBaseToken(String fireBaseToken) {
        this.fireBaseToken = fireBaseToken;
    }

    @Override
    public String toString() {
        // Always prints fs as an empty object whatever cfg holds, and shows both tokens in full.
        return String.format("{ft: %s, at: %s, ttl: %d, cfg: {svcs: {sus: {url: %s, ch: %s}, lip: %s, db: %s, ws: %s}, ver: {min: %s, max: %s, url: %s}, fs: {}}}",
                fireBaseToken,
                accessToken,
                timeToLive,
                getSusUri(),
                getSusChannel(),
                getLipUri(),
                getDatabaseUri(),
                getWebServiceUri(),
                getMinVersion(),
                getMaxVersion(),
                getAppUri());
    }
}
