/*
 * Drives the add-another-bridge flow for a signed-in user: a BridgeStandIn advertises, the test
 * taps through MultiBridgeActivity's pairing screens, then waits until the bridge records a cloud
 * account. The assertions check that the account is this user's database URL and that the bridge
 * received three commands in a fixed order, ending on the bridge list.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BridgeStandIn;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J17: a signed-in user adds another bridge, an Apple Home bridge already on Wi-Fi: its setup
 * status and certificate come over Bluetooth, WAC mode is stopped, it is provisioned and comes online.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiBridgeActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void anotherBridgeIsProvisionedAndComesOnline() {
        Host.signIn();
        Host.bluetoothOn();
        // The bridge has an ssid before pairing, so no Wi-Fi step is expected: the command list
        // below has no network command.
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0F", "0401").advertise();
        bridge.ssid = "HomeNet";
        bridge.setupStatus = 2;

        Activity adding = Host.launch(MultiBridgeActivity.class);
        adding.findViewById(R.id.pair_bridge_footer).performClick();
        Host.settleUntil("the bridge paired", 50, () -> adding.findViewById(R.id.bridge_pair_success_footer) != null);
        adding.findViewById(R.id.bridge_pair_success_footer).performClick();

        Host.settleUntil("the bridge online", 50, () -> bridge.account != null);
        assertEquals(CloudServer.databaseUrl(Host.EMAIL), bridge.account);
        List<String> commands = new ArrayList<>();
        // Keeps only each command's cmd name in arrival order, so the comparison checks order as
        // well as content.
        bridge.received.forEach(command -> commands.add(command.get("cmd").getAsString()));
        assertEquals(Arrays.asList("setup.status", "setup.wac-stop", "setup.provision"), commands);
        Host.settleUntil("the bridge list", 50, () -> Host.top() instanceof SettingMenuBridgeActivity);
    }
}
