/*
 * Exercises the messaging services directly through Robolectric. Token refreshes are checked in
 * the app's preferences, and in CloudServer's registrations after sign-in. push builds a data
 * message, deliver hands it to MessageListenerService and picks a shown notification, and tap
 * fires a notification's content intent and returns the activity it started. The camera push is
 * tapped twice, before and after a launcher activity for the camera package is registered, so both
 * targets are seen.
 */
package com.jalnovia.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.ui.settingMenu.SettingNotificationActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * J33: a refreshed token goes to the cloud at the next sign-in; a push shows the grouped
 * notification, whose tap opens the alert list; a camera push's tap opens the camera app's store
 * page, or the camera app once it is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    static RemoteMessage push(String body, String tag) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Brownie");
        data.put("body", body);
        data.put("tag", tag);
        // details is a JSON string carried inside the data map; its accessoryId cam-7 comes back
        // in the camera app's link.
        data.put("details", "{\"ingredientId\":\"i1\",\"plugin\":\"circle\",\"ingredientName\":\"Door\",\"accessoryId\":\"cam-7\"}");
        return new RemoteMessage(data);
    }

    /** Delivers the push as the messaging service does; returns the summary (id 1221) or another one shown. */
    static Notification deliver(RemoteMessage message, boolean summary) {
        // onMessageReceived is called on a service built by Robolectric. Host.idle lets any work
        // it posted run before the shown notifications are read.
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(message);
        Host.idle();
        for (StatusBarNotification shown : Host.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            // With summary true this returns the notification with id 1221; otherwise it returns
            // the first one with any other id.
            if ((shown.getId() == 1221) == summary) {
                return shown.getNotification();
            }
        }
        throw new AssertionError("no notification shown");
    }

    static Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Host.idle();
        // getNextStartedActivity also removes the intent from the queue, so each tap reads only
        // the activity it started.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void tokenPushTapAndCameraPush() throws Exception {
        InstanceIDRefreshListenerService tokens = Robolectric.buildService(InstanceIDRefreshListenerService.class).create().get();
        tokens.onNewToken("token-1");
        tokens.onNewToken("token-2");
        // After the second refresh, the first token is kept as the old one.
        assertEquals("token-1", AppPreference.getAppPreference(Host.app()).getPreference(QuickstartPreferences.OLD_TOKEN, null));
        Host.signIn();
        // Only the newest token is registered for the account at sign-in.
        assertEquals(Collections.singleton("token-2"), CloudServer.registrations(Host.EMAIL));

        Notification summary = deliver(push("Kitchen could not be found.", "nodev"), true);
        assertArrayEquals(new CharSequence[] {"Kitchen could not be found."},
                summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        summary.contentIntent.send();
        Host.await(SettingNotificationActivity.class);

        Notification camera = deliver(push("The switch was pressed for Door.", "circle_pop_press"), false);
        assertEquals("market://details?id=com.jalnovia.circle", tap(camera).getDataString());
        ComponentName circle = new ComponentName("com.jalnovia.circle", "com.jalnovia.circle.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(circle);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(circle, launcher);
        assertEquals("circle://accessory/cam-7", tap(camera).getDataString());
    }
}
