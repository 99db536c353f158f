package com.jalnovia.brownie.data;

import android.content.Context;

import com.jalnovia.brownie.common.AppDBHelper;

/**
 * Single access point to the app's local database (pop.db through {@link AppDBHelper}).
 */
public class DatabaseManager {
    private static DatabaseManager instance = null;
    private final AppDBHelper dbHelper;

    private DatabaseManager(Context context) {
        dbHelper = AppDBHelper.getAppPreference(context.getApplicationContext());
    }

    /**
     * Builds the instance on the first call only. Later calls ignore the context passed in.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }
}
