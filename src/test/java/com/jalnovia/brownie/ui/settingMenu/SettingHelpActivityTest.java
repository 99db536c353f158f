package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.brownie.ui.coaching.CoachingActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J40: help from the menu, without the Apple Home row (the seeded bridge is not an MFi one):
 * submit logs posts the log history to /api/log and says so, support opens the support page in
 * the browser, coaching replays the videos; opened while Firebase is not ready, it starts over.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingHelpActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void help() {
        Host.signIn().getTitleBar().findViewById(R.id.left_resource).performClick();
        SettingNotificationActivityTest.tapRow(Host.await(SettingMenuActivity.class), R.id.setting_menu_list, 4);
        SettingHelpActivity help = Host.await(SettingHelpActivity.class);
        assertEquals("Help | Coaching | Submit logs | Support |", Host.text(help));

        SettingNotificationActivityTest.tapRow(help, R.id.setting_menu_list, 1);
        Host.idleUntil("the logs sent", () -> Host.text(help).contains("The logs were sent."));
        assertTrue(CloudServer.postedLogs().stream().anyMatch(log -> log.contains("SL0001")));

        SettingNotificationActivityTest.tapRow(help, R.id.setting_menu_list, 2);
        Intent support = shadowOf(Host.app()).peekNextStartedActivity();
        assertTrue(support.getDataString(), support.getDataString().startsWith(CloudServer.baseUrl() + "/support"));
        Host.settle();
        assertTrue(Host.lastPage, Host.lastPage.contains("Support"));

        SettingNotificationActivityTest.tapRow(help, R.id.setting_menu_list, 0);
        Host.await(CoachingActivity.class);

        // Opened again once Firebase is let go (the dashboard's back), it hands over to the splash.
        Host.awaitRunning(DashBoardActivity.class).onBackPressed();
        Host.launch(SettingHelpActivity.class);
        Host.await(SplashActivity.class);
    }
}
