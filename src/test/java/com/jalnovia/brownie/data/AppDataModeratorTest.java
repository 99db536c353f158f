/*
 * Builds a scan by hand: one Hue gateway holding two lamps and one scene, plus one Sonos gateway.
 * The stored config already knows the Hue gateway, with a location and one hidden lamp under
 * another name. The scan then goes to the moderator's discovery adapter, and the checks read its
 * discovery result. Only the Hue gateway is in that result. It carries the scan's token and names,
 * keeps the stored location and hidden flag, and holds the new lamp and the scene as model types.
 * Storing that result and scanning again must still keep the gateway.
 */
package com.jalnovia.brownie.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.HueScene;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.Lamp;
import com.jalnovia.brownie.discovery.DiscoveryHandler;
import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.AbstractScene;
import com.jalnovia.harmony.discovery.model.HueGateway;
import com.jalnovia.harmony.discovery.model.HueLamp;
import com.jalnovia.harmony.discovery.model.ScanResult;
import com.jalnovia.harmony.discovery.model.SonosGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * J25's save rule: a scan's Hue gateways go through Gateway.copy into the stored model; a known
 * gateway keeps the user's settings and, changed or not, stays in the scan's result.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataModeratorTest {

    /**
     * The stored gateway and the scanned one share this key, so the scan meets the gateway as
     * already known.
     */
    private static final String UDN = "uuid:2f402f80-da50-11e1-9b23-001788255acc";

    /**
     * Builds a map from alternating key and value arguments: map("tog", 1, "on", 1) gives {tog=1,
     * on=1}. An odd count throws ArrayIndexOutOfBoundsException when it reads the last value, and
     * a key that is not a String throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static AbstractDevice lamp(String id, String name, HashMap<String, Object> caps) {
        AbstractDevice lamp = new HueLamp();
        lamp.setId(id);
        lamp.setName(name);
        lamp.setCapabilities(caps);
        return lamp;
    }

    /**
     * Each call builds new objects, so the second scan cannot see anything the first one changed
     * in them.
     */
    private static ArrayList<ScanResult> scan() {
        HueGateway hue = new HueGateway();
        hue.setUdn(UDN);
        hue.copyToken("token-1");
        hue.setDevices(new ArrayList<>(Arrays.asList(
                lamp("hue1", "Desk lamp", map("tog", 1, "on", 1)),
                lamp("hue2", "Ceiling", map("tog", 1, "on", 1, "brt", 1, "xy", 1)))));
        // Written out in full because the data model's HueScene, imported above, has the same
        // simple name; the test checks that the scan's scene comes out as that model type.
        AbstractScene relax = new com.jalnovia.harmony.discovery.model.HueScene();
        relax.setId("s1");
        relax.setDevType("lamp");
        relax.setName("Relax");
        relax.setSupportedDevices(map("hue1", map("on", 1, "bt", 144)));
        hue.setScenes(new ArrayList<>(Collections.singletonList(relax)));
        SonosGateway sonos = new SonosGateway();
        sonos.setUdn("uuid:RINCON_1");
        ScanResult result = new ScanResult();
        result.setGateways(new ArrayList<AbstractGateway>(Arrays.asList(hue, sonos)));
        return new ArrayList<>(Collections.singletonList(result));
    }

    /**
     * Round-trips the gateways through Gson, so parseAppConfig receives the plain maps, lists and
     * Double numbers that JSON parsing yields rather than the model objects. The raw Map class
     * passed to fromJson causes the unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private static void storeGateways(AppDataModerator moderator, Map<String, ?> gateways) {
        Gson gson = new Gson();
        moderator.parseAppConfig(gson.fromJson(gson.toJson(Collections.singletonMap("gateways", gateways)), Map.class));
    }

    @Test
    public void discoveredHueGatewayIsCopiedOverTheStoredOne() {
        AppDataModerator moderator = AppDataModerator.getInstance(Host.app());
        Lamp desk = new Lamp();
        desk.setType("lamp");
        desk.setName("Desk");
        desk.setHidden(1);
        desk.setCaps(map("tog", 1, "on", 1));
        Gateway stored = new Gson().fromJson("{\"loc\": \"Home\"}", Gateway.class);
        stored.setPlugin("hue");
        stored.setName("Philips hue Bridge");
        stored.setIngredients(new HashMap<>(Collections.singletonMap("hue1", (Ingredient) desk)));
        storeGateways(moderator, Collections.singletonMap(UDN, stored));
        AppDataModerator.DiscoveryAdapter adapter = moderator.getDiscoveryAdapter();
        adapter.setDiscoveryHandler(new DiscoveryHandler());

        adapter.onScanComplete(scan());

        HashMap<String, Gateway> gateways = moderator.getDeviceDiscoveryResult().getGateways();
        assertEquals(Collections.singleton(UDN), gateways.keySet());
        assertEquals(Collections.singleton(UDN), moderator.getDeviceDiscoveryResult().getData().keySet());
        Gateway gateway = gateways.get(UDN);
        assertEquals("Home", gateway.getLoc());
        assertEquals("token-1", gateway.getToken());
        // hue1 takes the scan's name, Desk lamp, but keeps the stored hidden flag of 1; hue2 is
        // new, so it starts at hidden 0 with the scan's capabilities.
        Ingredient kept = gateway.getIngredients().get("hue1");
        assertEquals("Desk lamp", kept.getName());
        assertEquals(1, kept.getHidden());
        Ingredient added = gateway.getIngredients().get("hue2");
        assertTrue(added instanceof Lamp);
        assertEquals("Ceiling", added.getName());
        assertEquals(0, added.getHidden());
        assertEquals(map("tog", 1, "on", 1, "brt", 1, "xy", 1), added.getCaps());
        assertTrue(gateway.getScenes().get("s1") instanceof HueScene);
        assertEquals("Relax", gateway.getScenes().get("s1").getName());
        assertEquals(map("hue1", map("on", 1, "bt", 144)), gateway.getScenes().get("s1").getDef());

        // Feeds the first scan's result back in as the stored config, so the second scan meets the
        // gateway in its copied form with nothing changed, and it must still be kept.
        storeGateways(moderator, gateways);
        adapter.onScanComplete(scan());
        assertEquals(Collections.singleton(UDN), moderator.getDeviceDiscoveryResult().getGateways().keySet());
    }
}
