/*
 * Starts two Hunter Douglas hubs with different ids and names, then opens discovery for the
 * "hdoug" plugin and waits for the hub list. It taps the Bedroom Hub row and checks that the
 * account then holds exactly one "hdoug" gateway, stored under the bedroom hub's id with that
 * hub's name and scene.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.standin.lan.HunterDouglasHub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J31: with two Hunter Douglas hubs on the LAN, the person picks one and only that one is saved. */
@RunWith(RobolectricTestRunner.class)
public class HunterDouglasListActivityTest {

    @BeforeClass
    public static void standInsUp() throws Exception {
        LanHost.up();
        HunterDouglasHub living = new HunterDouglasHub("127.0.0.7", "A1B2C3D4E5F6", "Living Room Hub").start();
        living.rooms.put("101", "Living Room");
        HunterDouglasHub bedroom = new HunterDouglasHub("127.0.0.8", "F6E5D4C3B2A1", "Bedroom Hub").start();
        bedroom.rooms.put("201", "Bedroom");
        // The scene's array carries "Blackout" and "201", the key of the bedroom room above; the
        // saved gateway's scenes must later read name=Blackout.
        bedroom.scenes.put("301", new String[] {"Blackout", "201"});
    }

    @Test
    public void savesOnlyTheHubPicked() {
        LanHost.signIn();
        LanHost.open(DeviceDiscoveryActivity.class, DeviceDiscoveryActivity.getStartIntentForPlugin(Host.app(), "hdoug"));
        // Up to 60 seconds, because the LAN scan runs before the list screen opens.
        LanHost.await("the hub list", 60, () -> Host.top() instanceof HunterDouglasListActivity);
        HunterDouglasListActivity list = (HunterDouglasListActivity) Host.top();
        String rows = LanHost.rows(list);
        assertTrue(rows, rows.contains("Living Room Hub") && rows.contains("Bedroom Hub"));

        // The row must match exactly, its whole text being "Bedroom Hub | ", or the click fails
        // with an AssertionError listing the rows.
        LanHost.click(list, "Bedroom Hub");
        LanHost.await("the hub saved", 20, () -> LanHost.plugins().contains("hdoug"));

        Map<?, ?> saved = (Map<?, ?>) LanHost.tree("cfg/app/gateways/F6E5D4C3B2A1");
        assertEquals("Bedroom Hub", saved.get("name"));
        assertTrue(saved.toString(), saved.get("scenes").toString().contains("name=Blackout"));
        // A count of one shows that picking the bedroom hub did not also save the living room hub
        // under the same plugin.
        assertEquals(1, LanHost.plugins().stream().filter("hdoug"::equals).count());
    }
}
