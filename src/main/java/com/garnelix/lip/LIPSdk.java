package com.garnelix.lip;

import android.content.Context;
import android.util.Log;

import com.jalnovia.harmony.discovery.IDiscoverLogger;

/**
 * Entry point of the sign-in SDK. initialize may be called again; the latest configuration wins.
 */
public final class LIPSdk {

    private static volatile Context context;
    private static volatile LipConfiguration configuration;

    private LIPSdk() {
    }

    public static void initialize(Context appContext, LipConfiguration config) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        configuration = config;
        log("LIPSdk", "initialize", "server " + config.getServerUrl());
    }

    /**
     * Null until initialize is called.
     */
    public static LipConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The app's settings for the SDK's screens; null until initialize is called.
     */
    public static LipConfiguration getAppConfiguration() {
        return configuration;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Logs through the app's logger when it gave one.
     */
    public static void log(String tag, String methodName, String message) {
        LipConfiguration config = configuration;
        IDiscoverLogger logger = config != null ? config.getLoggerCallback() : null;
        if (logger != null) {
            logger.debug(tag, message, methodName);
        } else {
            Log.d(tag, methodName + ": " + message);
        }
    }
}
