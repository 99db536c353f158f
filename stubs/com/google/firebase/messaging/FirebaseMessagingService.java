// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service the app extends to
// hear of a new registration token and of each push. The host side creates the registered service
// and calls onNewToken or onMessageReceived on it (not the real SDK).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
