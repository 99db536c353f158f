package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J26: the manual list offers the kinds not yet added and the cloud services; linking one goes
 * through the service's page in the browser and comes back through brownie://gateWayAddComplete.
 */
@RunWith(RobolectricTestRunner.class)
public class AddManualDeviceActivityTest {

    @BeforeClass
    public static void standInsUp() {
        LanHost.up();
    }

    @Test
    public void linksACloudServiceAndComesBackThroughTheAppScheme() {
        LanHost.signIn();
        AddManualDeviceActivity add = LanHost.open(AddManualDeviceActivity.class, AddManualDeviceActivity.getStartIntent(Host.app(), false));
        LanHost.await("the cloud services", 20, () -> LanHost.rows(add).contains("Circle"));
        String rows = LanHost.rows(add);
        assertTrue(rows, rows.contains("WeMo") && rows.contains("FRITZ!Box") && rows.contains("Harmony | "));
        assertFalse(rows, rows.contains("Philips Hue") || rows.contains("Sonos"));

        LanHost.click(add, "Harmony");
        LanHost.await("the link", 20, () -> add.isDestroyed());

        assertTrue(LanHost.plugins().toString(), LanHost.plugins().contains("harmony"));
    }
}
