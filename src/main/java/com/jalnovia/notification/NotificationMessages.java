/*
 * Wraps an incoming Firebase Cloud Messaging message, copying the body, title and tag entries of
 * its data map and parsing the details entry as JSON into NotificationDetails. A field stays null
 * when the message, its data map or that entry is absent. If the details text fails to parse, the
 * stack trace is printed and details stays null while the other fields are kept.
 */
package com.jalnovia.notification;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessages {

    private String body;
    private String title;
    private String tag;
    private NotificationDetails details;

    public NotificationMessages(RemoteMessage remoteMessage) {
        if (remoteMessage != null && remoteMessage.getData() != null) {
            body = remoteMessage.getData().get("body");
            title = remoteMessage.getData().get("title");
            tag = remoteMessage.getData().get("tag");
            try {
                String detailsJson = remoteMessage.getData().get("details");
                if (detailsJson != null) {
                    details = NotificationDetails.fromJson(new JSONObject(detailsJson));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole data map is written to the debug log.
            Log.d("NotificationMessages", "NotificationMessages: " + remoteMessage.getData().toString());
        }
    }

    public String getBody() {
        return this.body;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTag() {
        return this.tag;
    }

    public NotificationDetails getDetails() {
        return this.details;
    }
}
