/*
 * Walks from the dashboard menu through general settings to the alert list, then checks each way
 * an alert leaves that list. Two helpers are shared: tapRow is also used by the help screen's
 * test, and read walks CloudServer's account tree. Opening an alert's help and coming back marks
 * that alert read and drops it from the list. The footer then marks the rest. Writing an unread
 * error alert together with a disconnected bridge status must bring up the troubleshooter.
 */
package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.troubleshoot.BridgeTroubleShootActivity;
import com.jalnovia.brownie.ui.troubleshoot.AlertInformationActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * J34: the alert list from the account's log (menu, settings, notifications), an alert's help
 * screen, mark all as read, and the troubleshooter that opens when a critical alert comes in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingNotificationActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    /** Taps a row of the screen's list as a finger does. */
    static void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row view is built from the adapter rather than taken from a laid-out child, so any
        // position works even before layout. performItemClick hands that view, position and id to
        // the list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static Object read(String alert) {
        // Walks log, then the alert, then read; a missing level ends in a NullPointerException
        // rather than a null result.
        return ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) CloudServer.accountTree(Host.EMAIL)).get("log")).get(alert)).get("read");
    }

    @Test
    public void alertListHelpMarkAllAndCriticalAlert() {
        Host.signIn().getTitleBar().findViewById(R.id.left_resource).performClick();
        tapRow(Host.await(SettingMenuActivity.class), R.id.setting_menu_list, 2);
        tapRow(Host.await(GeneralSettingsActivity.class), R.id.setting_menu_list, 0);
        SettingNotificationActivity alerts = Host.await(SettingNotificationActivity.class);
        ListView list = alerts.findViewById(R.id.setting_notification_list);
        assertEquals(2, list.getAdapter().getCount());
        String text = Host.text(alerts);
        // Compares positions in the screen text, so the not-found alert must be listed above the
        // low-battery one.
        assertTrue(text, text.indexOf("Kitchen could not be found.") < text.indexOf("The battery of Kitchen Switch is low (15)."));

        list.getAdapter().getView(0, null, list).findViewById(R.id.notification_action).performClick();
        AlertInformationActivity help = Host.await(AlertInformationActivity.class);
        assertTrue(Host.text(help), Host.text(help).contains("A device is not connected."));
        help.findViewById(R.id.left_button).performClick();
        // Waits until the help screen is gone and the list has lost the alert just opened. read
        // then returns 1 stored as a Long, which is why the expectation is written 1L.
        Host.idleUntil("the list without the read alert", () -> Host.settle() == alerts && list.getAdapter().getCount() == 1);
        assertEquals(1L, read("alert-2"));

        alerts.findViewById(R.id.add_bridge_footer).performClick();
        Host.idleUntil("an empty list", () -> list.getAdapter().getCount() == 0);
        assertEquals(1L, read("alert-1"));
        // With nothing left unread, the mark-all footer is hidden.
        assertEquals(View.GONE, alerts.findViewById(R.id.add_bridge_footer).getVisibility());

        Map<String, Object> args = new HashMap<>();
        args.put("bridgeId", "b0:00:00:00:00:01");
        args.put("bridgeName", "Home Bridge");
        Map<String, Object> alert = new HashMap<>();
        alert.put("ts", System.currentTimeMillis());
        alert.put("code", "discon");
        alert.put("type", "error");
        alert.put("read", 0);
        alert.put("args", args);
        // the bridge goes offline and its alert comes at once: the config and the alert land together
        FirebaseDatabase.getInstance().getReferenceFromUrl(CloudServer.databaseUrl(Host.EMAIL)
                + "/cfg/app/bridges/b0:00:00:00:00:01/status/connected").setValue(0);
        FirebaseDatabase.getInstance().getReferenceFromUrl(CloudServer.databaseUrl(Host.EMAIL) + "/log/alert-4").setValue(alert);
        Host.await(BridgeTroubleShootActivity.class);
    }
}
