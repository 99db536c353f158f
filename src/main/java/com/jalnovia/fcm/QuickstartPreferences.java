package com.jalnovia.fcm;

/**
 * Constants for the Push Notification preferences.
 */
public class QuickstartPreferences {

    // Preference keys for the current and the previous FCM token
    public static final String FCM_TOKEN = "gcmToken";
    /**
     * These strings are the stored preference keys. Renaming one loses the values already saved
     * under it.
     */
    public static final String OLD_TOKEN = "old_gcmtoken";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
