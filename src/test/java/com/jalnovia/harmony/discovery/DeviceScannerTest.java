/*
 * Runs DeviceScanner against LAN devices that are started once on loopback addresses and shared by
 * all three tests. scan starts a scan for the given plugins, completes a future from
 * onScanComplete, waits up to 90 seconds and keys the results by plugin name. names flattens a
 * gateway's devices into sorted "id name [capabilities]" strings, so assertions don't depend on
 * discovery order. Each test then checks how one protocol's replies become gateways and devices.
 */
package com.jalnovia.harmony.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.ui.discoveryDevice.LanHost;
import com.jalnovia.harmony.discovery.listener.IDiscoveredDeviceListener;
import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.AbstractGroup;
import com.jalnovia.harmony.discovery.model.AbstractScene;
import com.jalnovia.harmony.discovery.model.ScanResult;
import com.jalnovia.standin.lan.HarmonyHub;
import com.jalnovia.standin.lan.HueBridge;
import com.jalnovia.standin.lan.Lan;
import com.jalnovia.standin.lan.LifxBulb;
import com.jalnovia.standin.lan.LightifyGateway;
import com.jalnovia.standin.lan.WemoSwitch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The scanner's parsing rules: SSDP replies, LIFX packets, Lightify records. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

    @BeforeClass
    public static void devicesUp() throws Exception {
        LanHost.up();
        new HueBridge("127.0.0.2", "001788FFFE0A0B0C").start(true);
        // a UPnP device of the same basic type that is not a Hue bridge, with a short reply
        Lan.listen(Lan.SSDP_PORT, "127.0.0.20", probe -> new String(probe, StandardCharsets.UTF_8).contains("device:basic:1")
                ? Collections.singletonList(("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:basic:1\r\n"
                + "LOCATION: http://127.0.0.20/d.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8))
                : Collections.<byte[]>emptyList());
        HarmonyHub.start("127.0.0.5", "harmony-hub-1");
        new WemoSwitch("127.0.0.4", "Socket-1_0-A", "Desk Fan").start(0);
        // The second switch gets 25000 where the first gets 0, which makes it the slow one whose
        // description the first test expects to arrive after the scan.
        new WemoSwitch("127.0.0.14", "Socket-1_0-B", "Heater").start(25000);
        new LifxBulb("127.0.0.6", new byte[] {(byte) 0xd0, 0x73, (byte) 0xd5, 0x01, 0x02, 0x03}, "Porch", 1).start();
        // This bulb has an empty name, so the lifx test expects a name built from the last three
        // bytes of its id. Its 10, where the Porch bulb has 1, goes with the missing hue
        // capability.
        new LifxBulb("127.0.0.16", new byte[] {(byte) 0xd0, 0x73, (byte) 0xd5, 0x0a, 0x0b, 0x0c}, "", 10).start();
        LightifyGateway lightify = new LightifyGateway("127.0.0.9").start();
        // With 130 lamps, every i from 128 up is cast to a negative byte: lamp 129's last byte is
        // (byte) 129, which is 0x81, so its id ends in 81. Lamp 0 alone is built with 4 instead of
        // 10 and is expected with fewer capabilities.
        for (int i = 0; i < 130; i++) {
            lightify.lamps.add(new LightifyGateway.Lamp(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) i}, i == 0 ? 4 : 10, "Lamp " + i));
        }
    }

    /** Scans for the plugins and returns {plugin: gateways}. */
    private static TreeMap<String, List<AbstractGateway>> scan(String... plugins) throws Exception {
        // The listener fills the future only in onScanComplete; the other callbacks stay empty
        // because only the final results are checked.
        CompletableFuture<ArrayList<ScanResult>> done = new CompletableFuture<>();
        DeviceScanner scanner = new DeviceScanner();
        scanner.setContext(Host.app());
        scanner.setDiscoveredDeviceListener(new IDiscoveredDeviceListener() {
            public void onScanComplete(ArrayList<ScanResult> results) {
                done.complete(results);
            }

            public void onGatewayDiscovered(AbstractGateway gateway) {
            }

            public void onDeviceDiscovered(AbstractDevice device) {
            }

            public void onGroupsDiscovered(AbstractGroup group) {
            }

            public void onSceneDiscovered(AbstractScene scene) {
            }

            public void onPairingSuccessful(AbstractGateway gateway) {
            }

            public void onPairingFailed(AbstractGateway gateway) {
            }

            public void onPairingTimeout() {
            }
        });
        scanner.startScan(new ArrayList<>(Arrays.asList(plugins)), null);
        if (Arrays.asList(plugins).contains("lightify")) {
            // announced and resolved twice, as mDNS repeats itself
            LanHost.announceLightify("Lightify-0a1b2c", "127.0.0.9", LightifyGateway.PORT);
            LanHost.announceLightify("Lightify-0a1b2c", "127.0.0.9", LightifyGateway.PORT);
        }
        TreeMap<String, List<AbstractGateway>> found = new TreeMap<>();
        // get throws TimeoutException after 90 seconds if onScanComplete never runs. A plugin
        // named twice in the results keeps only its last gateways.
        for (ScanResult result : done.get(90, TimeUnit.SECONDS)) {
            found.put(result.getPluginName(), result.getGateways());
        }
        return found;
    }

    private static List<String> names(AbstractGateway gateway) {
        List<String> names = new ArrayList<>();
        for (AbstractDevice device : gateway.getDevices()) {
            // The capabilities go through a TreeMap so their keys print in sorted order.
            names.add(device.getId() + " " + device.getName() + " " + new TreeMap<>(device.getCapabilities()).keySet());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void ssdpRepliesMakeOneGatewayPerBridgeAndWaitForEveryLookup() throws Exception {
        TreeMap<String, List<AbstractGateway>> found = scan("hue", "harmony", "wemo");

        // only the reply that names IpBridge is a Hue bridge, whatever came before it
        assertEquals(1, found.get("hue").size());
        assertEquals("127.0.0.2", found.get("hue").get(0).getIp());
        // the hub answers the Harmony M-SEARCH
        assertEquals("127.0.0.5", found.get("harmony").get(0).getDevices().get(0).getIp());
        // the slow switch's description, which comes after the scan, is read too
        assertEquals(Arrays.asList("Socket-1_0-A Desk Fan [on, tog]", "Socket-1_0-B Heater [on, tog]"),
                names(found.get("wemo").get(0)));
    }

    @Test
    public void lifxPacketsGiveIdNameAndProductCapabilities() throws Exception {
        List<String> lamps = names(scan("lifx").get("lifx").get(0));

        assertEquals(Arrays.asList("lifx-d0:73:d5:01:02:03 Porch [brt, ctmp, hue, on, tog]",
                "lifx-d0:73:d5:0a:0b:0c LIFX Bulb 0a0b0c [brt, ctmp, on, tog]"), lamps);
    }

    @Test
    public void lightifyRecordsGiveEveryLampOfOneGateway() throws Exception {
        List<AbstractGateway> gateways = scan("lightify").get("lightify");

        // The double announcement made in scan must still yield a single gateway.
        assertEquals(1, gateways.size());
        List<String> lamps = names(gateways.get(0));
        assertEquals(130, lamps.size());
        assertTrue(lamps.contains("01:02:03:04:05:06:07:00 Lamp 0 [brt, on, tog]"));
        assertTrue(lamps.contains("01:02:03:04:05:06:07:81 Lamp 129 [brt, ctmp, hue, on, tog]"));
        // Checks that no lamp's id, name or capability came out as null.
        assertFalse(lamps.toString().contains("null"));
    }
}
