package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BridgeStandIn;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** J18: a signed-in user moves the account's bridge to another Wi-Fi network from the bridge list. */
@RunWith(RobolectricTestRunner.class)
public class ChangeWifiActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void theBridgeJoinsTheChosenNetworkAndComesBackOnline() {
        Host.signIn();
        Host.bluetoothOn();
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:01", "0001")
                .network("HomeNet", 90, "home-secret").network("Attic", 40, "attic-secret").advertise();

        // a finger on the bridge list's Change Wi-Fi of the first bridge
        RecyclerView rows = Host.launch(SettingMenuBridgeActivity.class).findViewById(R.id.setting_bridge_recycler_view);
        Host.press(rows.getChildAt(0).findViewById(R.id.change_wifi_icon_layout), "sp");
        Activity change = Host.await(ChangeWifiActivity.class);
        Host.idleUntil("the bridge paired", () -> change.findViewById(R.id.bridge_pair_success_footer) != null);
        // The Wi-Fi page lays itself out again on every frame: from here frames come with the
        // clock, which each wait lets run.
        ShadowChoreographer.setPaused(true);
        change.findViewById(R.id.bridge_pair_success_footer).performClick();
        Host.settleUntil("the Wi-Fi list", 16, () -> change.findViewById(R.id.wifi_ListView) != null
                && ((ListView) change.findViewById(R.id.wifi_ListView)).getAdapter() != null);
        ListView list = change.findViewById(R.id.wifi_ListView);
        list.performItemClick(null, 1, 1);
        assertEquals("Attic", ((TextView) change.findViewById(R.id.add_network_choose_wifi_body)).getText().toString());
        ((TextView) change.findViewById(R.id.add_network_wifi_password)).setText("attic-secret");
        change.findViewById(R.id.add_network_confirm).performClick();

        Host.settleUntil("the bridge back online", 16, () -> bridge.account != null);
        assertEquals("Attic", bridge.ssid);
        assertEquals(CloudServer.databaseUrl(Host.EMAIL), bridge.account);
        Host.settleUntil("the bridge list", 16, () -> Host.top() instanceof SettingMenuBridgeActivity);
        // set up again, the bridge keeps the name it was given
        Host.settleUntil("the bridge's name", 16, () -> Host.text(Host.top()).contains("Home Bridge"));
    }
}
