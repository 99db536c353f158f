package com.jalnovia.brownie.data;

import android.content.Context;

/**
 * Single access point to the app's local database; the config itself is stored through
 * {@link com.jalnovia.brownie.common.AppDBHelper}, which ApplicationManager hands out.
 */
public class DatabaseManager {
    private static DatabaseManager instance = null;

    private DatabaseManager(Context context) {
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
