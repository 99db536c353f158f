/*
 * Runs under Robolectric and checks that pushes sent through BrownieNotificationManager collect as
 * text lines in one summary notification (id 1221), newest line first, and that firing the
 * summary's delete intent clears the list so the next push starts a new one. The helper lines()
 * sends one push and reads back the summary's lines.
 */
package com.jalnovia.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnovia.brownie.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** J33 grouping: pushes fold into one summary, newest line first, until it is swiped away. */
@RunWith(RobolectricTestRunner.class)
public class BrownieNotificationManagerTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    /**
     * Sends one push with the given body and returns the summary's text lines. The test fails if
     * no notification with id 1221 was posted.
     */
    static String[] lines(String body) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Brownie");
        data.put("body", body);
        data.put("tag", "lowbat");
        data.put("details", "{}");
        BrownieNotificationManager.getInstance(Host.app()).sendNotification(new RemoteMessage(data));
        Host.idle();
        Notification summary = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(1221);
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] text = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            text[i] = lines[i].toString();
        }
        return text;
    }

    @Test
    public void twoMessagesThenDismissThenOne() throws Exception {
        lines("first");
        assertArrayEquals(new String[] {"second", "first"}, lines("second"));
        // Firing the delete intent stands in for the user swiping the summary away. The next push
        // then shows a one-line list.
        shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(1221).deleteIntent.send();
        Host.idle();
        assertArrayEquals(new String[] {"third"}, lines("third"));
        // a push whose data carries no details is shown as well
        Map<String, String> bare = new HashMap<>();
        bare.put("body", "fourth");
        // This push is sent directly rather than through lines(), so the summary is not read until
        // the next push. The expected three lines show that this push was still added.
        BrownieNotificationManager.getInstance(Host.app()).sendNotification(new RemoteMessage(bare));
        assertArrayEquals(new String[] {"fifth", "fourth", "third"}, lines("fifth"));
    }
}
