/*
 * Adds a bridge that is already on Wi-Fi and set to update its firmware, waits for the updating
 * text, then moves the clock past five minutes. BridgeFWUpdateError must then open, and its right
 * button must lead to the bridge list.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.troubleshooting;

import android.app.Activity;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BridgeStandIn;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.MultiBridgeActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: a provisioned bridge stays in its firmware update for five minutes: the firmware error screen, then back to the bridges. */
@RunWith(RobolectricTestRunner.class)
public class BridgeFWUpdateErrorTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void aFirmwareUpdateThatNeverEndsShowsTheErrorScreen() {
        Host.signIn();
        Host.bluetoothOn();
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:10", "0401").advertise();
        bridge.ssid = "HomeNet";
        bridge.setupStatus = 2;
        // The flag keeps the bridge in its firmware update, so only the time limit can end the
        // wait.
        bridge.updatesFirmware = true;

        Activity adding = Host.launch(MultiBridgeActivity.class);
        adding.findViewById(R.id.pair_bridge_footer).performClick();
        Host.settleUntil("the bridge paired", 50, () -> adding.findViewById(R.id.bridge_pair_success_footer) != null);
        adding.findViewById(R.id.bridge_pair_success_footer).performClick();
        Host.settleUntil("the bridge updating", 50, () -> Host.text(adding).contains(adding.getString(R.string.updating_firmware)));
        // 301000 ms is five minutes and one second, just past the five-minute limit before the
        // error screen.
        Host.pass(301000);

        Host.settleUntil("the firmware error", 50, () -> Host.top() instanceof BridgeFWUpdateError);
        Host.top().findViewById(R.id.right_button).performClick();
        Host.settleUntil("the bridge list", 50, () -> Host.top() instanceof SettingMenuBridgeActivity);
    }
}
