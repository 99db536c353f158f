/*
 * Starts a Hue bridge with two lights and two scenes, one of them tagged with this app's appdata,
 * and removes the account's earlier bridge so that a scan offers this one. Discovery for "hue" is
 * opened twice. The first time the link button is never pressed: the bridge must gain no user, and
 * backing out must leave no hue gateway. The second time the button is pressed, and the saved
 * gateway's token must be the bridge's single user, with both lamps and this app's scene saved.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.standin.lan.HueBridge;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * J28: a Hue bridge found by a scan pairs once its link button is pressed; before that every
 * request is refused, and closing the pairing screen leaves the bridge unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class PairHueBridgeActivityTest {

    private static HueBridge bridge;

    @BeforeClass
    public static void standInsUp() throws Exception {
        LanHost.up();
        bridge = new HueBridge("127.0.0.2", "001788FFFE0A0B0C").start(true);
        bridge.lights.put("1", light("Extended color light", "Hue color lamp 1"));
        bridge.lights.put("2", light("Dimmable light", "Hallway"));
        // another app's scene without appdata, then one of this app's
        bridge.scenes.put("1", new JsonParser().parse("{\"name\":\"Relax\",\"lights\":[\"1\"]}").getAsJsonObject());
        bridge.scenes.put("2", new JsonParser().parse("{\"name\":\"Evening\",\"lights\":[\"2\"],"
                + "\"lightstates\":{\"2\":{\"on\":true,\"bri\":200}},\"appdata\":{\"version\":1,\"data\":\"brownie\"}}").getAsJsonObject());
    }

    private static JsonObject light(String type, String name) {
        JsonObject light = new JsonObject();
        light.addProperty("type", type);
        light.addProperty("name", name);
        return light;
    }

    @Test
    public void pairsOnceTheLinkButtonIsPressed() throws Exception {
        LanHost.signIn();
        // the account's bridge was removed before, so the scan offers the new one for pairing
        UIAdapter.getInstance().deleteGateway("hue-001");
        // Waits until the local gateway map has dropped "hue-001", so the scan does not start
        // while the old bridge is still listed.
        LanHost.await("hue-001 gone", 20, () -> !AppDataModerator.getInstance().getGateways().containsKey("hue-001"));

        LanHost.open(DeviceDiscoveryActivity.class, DeviceDiscoveryActivity.getStartIntentForPlugin(Host.app(), "hue"));
        PairHueBridgeActivity pairing = awaitPairing();
        // Real time passes so the pairing screen's requests reach the bridge before the bridge is
        // checked; the settle then runs the main thread's queued work.
        Thread.sleep(2500);
        Host.settle();
        // No user on the bridge means every request made before the button press was refused.
        assertTrue(bridge.users().isEmpty());
        assertFalse(pairing.isFinishing());
        // The left title button closes the pairing screen, and a back press closes discovery; only
        // after settling is the account checked for a hue gateway.
        pairing.getTitleBar().findViewById(R.id.left_resource).performClick();
        Host.await(DeviceDiscoveryActivity.class).onBackPressed();
        Host.settle();
        assertFalse(LanHost.plugins().contains("hue"));

        LanHost.open(DeviceDiscoveryActivity.class, DeviceDiscoveryActivity.getStartIntentForPlugin(Host.app(), "hue"));
        awaitPairing();
        bridge.pressLinkButton();
        // Up to 60 seconds, covering the scan and the pairing retry that follows the press.
        LanHost.await("the bridge saved", 60, () -> LanHost.plugins().contains("hue"));

        // Exactly one user means the retries after the press created no extra users on the bridge.
        assertEquals(1, bridge.users().size());
        // Picks the first gateway whose plugin is "hue"; the wait above ensures one exists, so
        // get() finds it.
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) LanHost.tree("cfg/app/gateways")).values().stream()
                .filter(g -> "hue".equals(((Map<?, ?>) g).get("plugin"))).findFirst().get();
        assertEquals(bridge.users().iterator().next(), saved.get("token"));
        String lamps = saved.get("ingredients").toString();
        assertTrue(lamps, lamps.contains("name=Hue color lamp 1") && lamps.contains("name=Hallway"));
        assertTrue(String.valueOf(saved.get("scenes")), String.valueOf(saved.get("scenes")).contains("name=Evening"));
    }

    private static PairHueBridgeActivity awaitPairing() {
        LanHost.await("the pairing screen", 60, () -> Host.top() instanceof PairHueBridgeActivity);
        return (PairHueBridgeActivity) Host.top();
    }
}
