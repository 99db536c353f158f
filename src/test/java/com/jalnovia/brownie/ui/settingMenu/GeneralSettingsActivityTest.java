/*
 * Signed in, opens the menu through the title bar's left icon and the third settings row, and
 * expects the general settings text with two unread notifications. Writing an alert with read 0
 * under log/alert-4 in the user's database must raise the count to three while the screen is open.
 * The second row opens SwitchUpdateActivity.
 */
package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;

import com.google.firebase.database.FirebaseDatabase;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * J37: general settings from the menu: the notifications row counts the unread alerts as they
 * come in, and switch updates opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void generalSettings() {
        Host.signIn().getTitleBar().findViewById(R.id.left_resource).performClick();
        SettingNotificationActivityTest.tapRow(Host.await(SettingMenuActivity.class), R.id.setting_menu_list, 2);
        GeneralSettingsActivity settings = Host.await(GeneralSettingsActivity.class);
        assertEquals("Settings | NOTIFICATIONS (2) | SWITCH UPDATES |", Host.text(settings));

        Map<String, Object> args = new HashMap<>();
        args.put("buttonId", "C0:00:00:00:00:01");
        args.put("buttonName", "Living Room Switch");
        Map<String, Object> alert = new HashMap<>();
        // A current timestamp with read set to 0 makes it count as unread.
        alert.put("ts", System.currentTimeMillis());
        alert.put("code", "btrst");
        alert.put("txt", "Living Room Switch was reset");
        alert.put("type", "warn");
        alert.put("read", 0);
        alert.put("args", args);
        // Written through the Firebase client to this user's database URL, as a new alert would
        // arrive, with no tap in the app.
        FirebaseDatabase.getInstance().getReferenceFromUrl(CloudServer.databaseUrl(Host.EMAIL) + "/log/alert-4").setValue(alert);
        Host.idleUntil("three unread", () -> Host.text(settings).contains("NOTIFICATIONS (3)"));

        SettingNotificationActivityTest.tapRow(settings, R.id.setting_menu_list, 1);
        Host.await(SwitchUpdateActivity.class);
    }
}
