package com.jalnovia.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalnovia.brownie.common.AppPreference;

/**
 * Receives refreshed Firebase Cloud Messaging tokens.
 */
public class InstanceIDRefreshListenerService extends FirebaseMessagingService {

    private static final String TAG = "InstanceIDRefreshListenerService";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onNewToken(String registrationToken) {
        sendRegistrationToServer(registrationToken);
    }

    /**
     * Stores the new token, keeps the previous one and marks the token as not yet sent to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        AppPreference pref = AppPreference.getAppPreference(getApplicationContext());

        // Read before overwriting so the previous token survives; null means no token had been
        // stored yet.
        String oldToken = pref.getPreference(QuickstartPreferences.FCM_TOKEN, null);
        pref.setPreference(QuickstartPreferences.FCM_TOKEN, token);

        // On the first token there is no previous one, so OLD_TOKEN keeps its existing value.
        if (oldToken != null) {
            pref.setPreference(QuickstartPreferences.OLD_TOKEN, oldToken);
        }

        // Reset so the new token counts as not yet sent to the server.
        pref.setPreference(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
    }
}
