package com.jalnovia.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalnovia.notification.BrownieNotificationManager;

/**
 * Listens for push messages, and routes them to {@link BrownieNotificationManager}.
 */
public class MessageListenerService extends FirebaseMessagingService {
    private static final String TAG = "MessageListenerService";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Every message is forwarded as is. This service does no filtering or parsing.
        sendNotification(message);
    }
    /**
     * Hands the received message to {@link BrownieNotificationManager}.
     */
    private void sendNotification(RemoteMessage message) {
        // The manager is looked up on each message with the application context, not the service
        // context.
        BrownieNotificationManager.getInstance(getApplicationContext()).sendNotification(message);
    }
}
