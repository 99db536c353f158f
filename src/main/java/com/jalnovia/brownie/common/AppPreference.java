/*
 * Keeps one process-wide instance over a single private SharedPreferences file and offers typed
 * reads and writes for string, long, boolean and bitmap values, plus key checks and removal. The
 * first call to getAppPreference fixes the Context; every later call returns that same instance
 * and ignores its argument. Each method opens the store lazily on its first use. Writes go through
 * commit(), so they finish on the calling thread before the method returns. Bitmaps are stored as
 * strings produced by AppUtils.bitmapToString.
 */
package com.jalnovia.brownie.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalnovia.brownie.util.AppUtils;

public class AppPreference {

    public static final String PREF_FIRST_LOGIN = "first_login";
    public static final String PREF_FIRST_TIME_INSTALL = "first_install";
    public static final String SAVE_USER_INFO_IMAGE = "save_user_info";
    public static final String SAVE_CURRENT_STATE = "save_current_state";
    public static final String SET_NOTIFICATION = "notification_on_off";

    public static final String ENV_CONFIG = "base_uri";
    /***
     * Users authentication information
     */
    public static final String BROWNIE_FIRE_BASE_TOKEN = "brownie_firebase_token";
    public static final String BROWNIE_ACCESS_TOKEN = "brownie_access_token";
    public static final String BROWNIE_ACCESS_TOKEN_TTL = "brownie_token_ttl";

    public static final String FIREBASE_URI = "firebase_uri";

    public static final String SIGN_IN_RESPONSE = "sign_in_response";

    public static final String CHECK_WIFI = "check_wifi";

    private static AppPreference appPref = null;
    private Context appCtx = null;
    private SharedPreferences pref = null;
    private static final String PREFS_NAME = "pref:Pop";

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance; the ctx passed in any later call is never used.
     */
    public static synchronized AppPreference getAppPreference(Context ctx) {
        if (appPref == null) {
            appPref = new AppPreference(ctx);
        }
        return appPref;
    }

    private AppPreference(Context ctx)  {
        appCtx = ctx;
    }

    public void setPreference(String key, String val) {
        if (pref == null) {
            // The store is opened on first use rather than in the constructor; every method
            // repeats this check, so any of them may be the first one called.
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // commit() writes synchronously and returns whether it succeeded; that result is dropped
        // here, as in the other setters.
        pref.edit().putString(key, val).commit();
    }

    public void setPreference(String key, long val) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        pref.edit().putLong(key, val).commit();
    }

    public void setPreference(String key, boolean on) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        pref.edit().putBoolean(key, on).commit();
    }

    public String getPreference(String key, String defaultVal) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return pref.getString(key, defaultVal);
    }

    public void setPreference(String key, Bitmap val) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // A null bitmap writes nothing, so any value already stored under the key is kept rather
        // than cleared.
        if (val != null) {
            pref.edit().putString(key, AppUtils.bitmapToString(val)).commit();
        }
    }

    public boolean getPreference(String key, boolean defaultVal) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return pref.getBoolean(key, defaultVal);
    }

    /**
     * The parameter on is the default, returned when the key is absent.
     */
    public long getPreference(String key, long on) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return pref.getLong(key, on);
    }

    /**
     * True whenever the key exists, whatever its value; AppVersionInfo relies on this to tell a
     * fresh install from an upgrade.
     */
    public boolean hasPreference(String key) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return pref.contains(key);
    }

    public void clearPreference(String key) {
        if (pref == null) {
            pref = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        pref.edit().remove(key).commit();
    }
}
