/*
 * Starts one device server of each kind on its own loopback address before the test, then opens
 * discovery in scanning-flow mode and waits, with a limit of 90, for the scan to be saved. It then
 * checks the account's plugin list, that every gateway is marked local, and that the player's
 * favourites were converted into scenes. Last, it checks that the new devices are listed on
 * screen.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.standin.lan.HarmonyHub;
import com.jalnovia.standin.lan.HueBridge;
import com.jalnovia.standin.lan.HunterDouglasHub;
import com.jalnovia.standin.lan.LifxBulb;
import com.jalnovia.standin.lan.LightifyGateway;
import com.jalnovia.standin.lan.SonosPlayer;
import com.jalnovia.standin.lan.WemoSwitch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * J25: a scan of the LAN from the scanning flow finds every kind of device, converts the Sonos
 * favourites through the cloud, saves the result to the account and shows the new devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryActivityTest {

    @BeforeClass
    public static void standInsUp() throws Exception {
        LanHost.up();
        new HueBridge("127.0.0.2", "001788FFFE0A0B0C").start(true);
        SonosPlayer sonos = new SonosPlayer("127.0.0.3", "RINCON_000E58A0B1C201400", "Kitchen", "One", "Sonos One").start();
        // The ampersand in the second favourite's name is checked below in the converted scenes.
        sonos.favourites.put("Morning Radio", "x-rincon-mp3radio://radio.example.com/morning");
        sonos.favourites.put("Jazz & Blues", "x-rincon-mp3radio://radio.example.com/jazz");
        new WemoSwitch("127.0.0.4", "Socket-1_0-221517K0101769", "Desk Fan").start(0);
        HarmonyHub.start("127.0.0.5", "harmony-hub-1");
        new LifxBulb("127.0.0.6", new byte[] {(byte) 0xd0, 0x73, (byte) 0xd5, 0x01, 0x02, 0x03}, "Porch", 1).start();
        new HunterDouglasHub("127.0.0.7", "A1B2C3D4E5F6", "Living Room Hub").start();
        LightifyGateway lightify = new LightifyGateway("127.0.0.9").start();
        // The lamp is added to the gateway's list after start, and its name "Bedside" must appear
        // on screen.
        lightify.lamps.add(new LightifyGateway.Lamp(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 2, "Bedside"));
    }

    @Test
    public void scanFindsSavesAndShowsTheNewDevices() {
        LanHost.signIn();
        DeviceDiscoveryActivity discovery = LanHost.open(DeviceDiscoveryActivity.class,
                DeviceDiscoveryActivity.getStartIntentForScanningFlow(Host.app(), true, null));
        // The gateway is announced by name, address and port after discovery opens.
        LanHost.announceLightify("Lightify-0a1b2c", "127.0.0.9", LightifyGateway.PORT);

        // The wait polls the saved plugin list until it holds "wemo".
        LanHost.await("the scan saved", 90, () -> LanHost.plugins().contains("wemo"));

        // hue and sonos were already linked; the scan adds the rest (Harmony is linked through the cloud)
        assertEquals(Arrays.asList("hdoug", "hue", "lifx", "lightify", "sonos", "wemo"), LanHost.plugins());
        // all found on the LAN, so each refreshes by a scan
        for (Object gateway : ((Map<?, ?>) LanHost.tree("cfg/app/gateways")).values()) {
            // Every gateway in the config, including those linked earlier, must have loc set to
            // local.
            assertEquals(gateway.toString(), "local", ((Map<?, ?>) gateway).get("loc"));
        }
        Map<?, ?> sonos = (Map<?, ?>) LanHost.tree("cfg/app/gateways/sonos_static_udn");
        // The ingredient name joins the player's room and model from its constructor arguments,
        // here "Kitchen" and "One".
        assertEquals("Kitchen Sonos (One)", ((Map<?, ?>) ((Map<?, ?>) sonos.get("ingredients")).values().iterator().next()).get("name"));
        assertTrue(sonos.get("scenes").toString(), sonos.get("scenes").toString().contains("name=Jazz & Blues"));
        // Settling lets the list show the saved devices before its rows are read.
        Host.settle();
        String screen = LanHost.rows(discovery);
        // These names are the ones given to the devices in the class setup.
        for (String shown : new String[] {"Desk Fan", "Porch", "Bedside", "Living Room Hub"}) {
            assertTrue(screen, screen.contains(shown));
        }
    }
}
