/*
 * Turns Wi-Fi off through WifiManager, opens the check screen and presses its footer: a dialog
 * with the no-Wi-Fi text must appear, and the screen must stay on top. With Wi-Fi turned on, the
 * same press must replace the screen with discovery started in scanning-flow mode.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.wifi.WifiManager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J27: discovery waits for Wi-Fi; once it is on, the scanning flow starts. */
@RunWith(RobolectricTestRunner.class)
public class CheckDeviceWifiTest {

    @BeforeClass
    public static void standInsUp() {
        // Runs once for the class before the test.
        LanHost.up();
    }

    @Test
    public void asksForWifiThenStartsTheScanningFlow() {
        LanHost.signIn();
        WifiManager wifi = Host.app().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        CheckDeviceWifi check = LanHost.open(CheckDeviceWifi.class, CheckDeviceWifi.getStartIntent(Host.app(), 0));

        check.findViewById(R.id.check_wifi_footer).performClick();
        // Idling lets the click's dialog be shown before it is read.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(LanHost.text(dialog.getWindow().getDecorView()).contains(check.getString(R.string.no_wifi)));
        // Compared by identity: the check screen itself must still be on top.
        assertTrue(Host.top() == check);

        wifi.setWifiEnabled(true);
        check.findViewById(R.id.check_wifi_footer).performClick();
        DeviceDiscoveryActivity discovery = Host.await(DeviceDiscoveryActivity.class);
        assertTrue(check.isDestroyed());
        // The default is false, so a missing extra fails the check just as a false one does.
        assertTrue(discovery.getIntent().getBooleanExtra("ScanningFlow", false));
    }
}
