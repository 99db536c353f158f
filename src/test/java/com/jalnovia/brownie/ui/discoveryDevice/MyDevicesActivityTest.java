package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.model.UIGateway;
import com.jalnovia.standin.lan.HueBridge;
import com.jalnovia.standin.lan.SonosPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * J30: My Devices lists the account's gateways; a pull refresh scans the LAN, re-links the Hue
 * bridge that has no token through its link button and saves onto the account's own devices; a
 * cloud service linked from here refreshes through the cloud; a tap on an unchanged LAN gateway's
 * refresh icon saves it with its favourites; a gateway deleted after the confirmation leaves the
 * account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // a phone's height: the Sonos row's refresh icon is on the screen
public class MyDevicesActivityTest {

    private static HueBridge bridge;

    @BeforeClass
    public static void standInsUp() throws Exception {
        LanHost.up();
        // the account's bridge, found through the N-UPnP finder under its id
        bridge = new HueBridge("127.0.0.2", "hue-001").start(false);
        bridge.lights.put("1", new com.google.gson.JsonParser().parse("{\"type\":\"Dimmable light\",\"name\":\"Sofa Lamp\"}")
                .getAsJsonObject());
        SonosPlayer sonos = new SonosPlayer("127.0.0.3", "RINCON_000E58A0B1C201400", "Kitchen", "One", "Sonos One").start();
        sonos.favourites.put("Morning Radio", "x-rincon-mp3radio://radio.example.com/morning");
    }

    @Test
    public void listsRefreshesRelinksAndDeletes() {
        LanHost.signIn();
        MyDevicesActivity devices = LanHost.open(MyDevicesActivity.class, new android.content.Intent(Host.app(), MyDevicesActivity.class));
        assertEquals("Philips Hue | Sonos | ", LanHost.rows(devices));

        devices.onRefresh();
        LanHost.await("the pairing screen", 60, () -> Host.top() instanceof PairHueBridgeActivity);
        bridge.pressLinkButton();
        LanHost.await("the refresh saved", 60, () -> "Kitchen Sonos (One)".equals(LanHost.tree(
                "cfg/app/gateways/sonos_static_udn/ingredients/RINCON_000E58A0B1C201400/name"))
                && bridge.users().contains(LanHost.tree("cfg/app/gateways/hue-001/token")));
        // the title returns at once: the refresh's timeout never passes on this clock
        LanHost.await("the screen ready", 20, () -> Host.top() == devices
                && devices.findViewById(R.id.my_devices_progress_container).getVisibility() != View.VISIBLE
                && devices.getString(R.string.device_discovery_title_available)
                .contentEquals(((android.widget.TextView) devices.findViewById(R.id.title_text)).getText()));
        // the scan's devices are the account's own: one row each
        assertEquals("Philips Hue | Desk Lamp | Sofa Lamp | Sonos | Kitchen Sonos (One) | ", LanHost.rows(devices));

        // a tap on the refresh icon of the unchanged Sonos row saves it again, favourites fetched
        Host.press(((logi.AnimatedListView<?>) devices.findViewById(R.id.my_devices_gateway_list)).getViewByPosition(position(devices, "sonos"))
                .findViewById(R.id.gateway_view_refresh_indicator), "sp");
        LanHost.await("the row refresh", 20, () -> Host.text(devices).contains("Sonos was updated."));
        assertTrue(String.valueOf(LanHost.tree("cfg/app/gateways/sonos_static_udn/scenes")).contains("Morning Radio"));

        // a cloud service linked from here refreshes through the cloud
        devices.findViewById(R.id.my_devices_add).performClick();
        AddManualDeviceActivity add = Host.await(AddManualDeviceActivity.class);
        LanHost.await("the cloud services", 20, () -> LanHost.rows(add).contains("Harmony"));
        LanHost.click(add, "Harmony");
        LanHost.await("the link", 20, () -> Host.top() == devices && LanHost.rows(devices).contains("Harmony"));
        int harmony = position(devices, "harmony");
        devices.onGatewayRefresh(harmony, gateways(devices).getItem(harmony));
        LanHost.await("the refresh", 20, () -> Host.text(devices).contains("Harmony Hub was updated."));

        int sonos = position(devices, "sonos");
        UIGateway gateway = gateways(devices).getItem(sonos);
        devices.onGatewayDelete(sonos, gateway, "Sonos");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(LanHost.text(confirm.getWindow().getDecorView()), LanHost.text(confirm.getWindow().getDecorView())
                .contains("Delete Sonos and all its devices?"));
        clickText(confirm.getWindow().getDecorView(), devices.getString(R.string.delete_device_confirmation_yes));
        LanHost.await("the gateway deleted", 20, () -> LanHost.tree("cfg/app/gateways/sonos_static_udn") == null
                && !LanHost.rows(devices).contains("Kitchen"));
    }

    private static int position(MyDevicesActivity devices, String plugin) {
        int position = 0;
        while (!plugin.equals(gateways(devices).getItem(position).getPlugin())) {
            position++;
        }
        return position;
    }

    private static GatewayAdapter gateways(MyDevicesActivity devices) {
        return (GatewayAdapter) ((android.widget.ListView) devices.findViewById(R.id.my_devices_gateway_list)).getAdapter();
    }

    private static void clickText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
        Host.idle();
    }
}
