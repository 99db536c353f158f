/*
 * Keeps per-account settings as one JSON object, stored in AppPreference under the account id. A
 * process-wide singleton holds the first Context passed in. setAccountContext must be called
 * before any get or set, or getAccountPref throws RuntimeException. The JSON is loaded lazily and
 * cached, and each setPreference writes the whole object back at once. Switching accounts first
 * saves the cache under the old id.
 */
package com.jalnovia.brownie.common;

import android.content.Context;

import com.jalnovia.analytics.LAP;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPreference {

    /**
     * Key names for entries in the per-account JSON object.
     */
    public static final String MANAGE_RECIPE_MEDIA_ADVANCED_MODE_DONE  = "manage_recipe_media_advanced_mode_done";
    public static final String MY_DEVICES_COACHING_DONE  = "my_devices_coaching_done";
    public static final String ADVANCE_MODE_DONE = "advance_mode_done";
    public static final String FIRST_COACHING_SKIPPED = "first_coaching_skipped";
    public static final String COACHING_DONE = "coaching_done";
    private static final String TAG = "AccountPreference";
    private static AccountPreference instance;
    private JSONObject accountPref = null;
    private String accountId;
    private Context ctx;

    private AccountPreference(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Only the first call's Context is kept; ctx arguments on later calls are ignored.
     */
    public synchronized static AccountPreference getAccountPreference(Context ctx) {
        if (instance == null) {
            instance = new AccountPreference(ctx);
        }

        return instance;
    }

    /**
     * Loads the stored string on first use; a missing or unparsable value starts an empty object.
     */
    private JSONObject getAccountPref() {
        if (accountId == null) {
            throw new RuntimeException("Account Id is not initialized.");
        }

        if (accountPref == null) {
            String str = AppPreference.getAppPreference(ctx).getPreference(accountId, null);
            if (str == null) {
                accountPref = new JSONObject();
            } else {
                try {
                    accountPref = new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                    accountPref = new JSONObject();
                }
            }
        }
        LAP.log(TAG, "getAccountPref", "accountPref=%s", accountPref.toString());

        return accountPref;
    }

    public void setAccountContext(String id) {
        LAP.log(TAG, "setAccountContext", "accountId=%s", id);
        // Persist the current account's preferences before switching
        if (accountPref != null)
            AppPreference.getAppPreference(ctx).setPreference(accountId, accountPref.toString());

        // The cache is dropped when id is null or is not the same String object as accountId, so
        // the next read reloads for the new account.
        if (id == null) {
            accountPref = null;
        }
        if (id != accountId) {
            accountPref = null;
        }
        accountId = id;
    }

    /**
     * Goes through getAccountPref so the cache is loaded before accountPref is serialized; a
     * JSONException is printed and the write is skipped.
     */
    public void setPreference(String key, String val) {
        try {
            getAccountPref().put(key, val);
            AppPreference.getAppPreference(ctx).setPreference(accountId, accountPref.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPreference(String key, boolean val) {
        try {
            getAccountPref().put(key, val);
            AppPreference.getAppPreference(ctx).setPreference(accountId, accountPref.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Missing keys return defVal, and nothing is written back.
     */
    public String getPreference(String key, String defVal) {
        return getAccountPref().optString(key, defVal);
    }

    public boolean getPreference(String key, boolean defVal) {
        return getAccountPref().optBoolean(key, defVal);
    }


    public boolean hasPreference(String key) {
        return getAccountPref().has(key);
    }

}
