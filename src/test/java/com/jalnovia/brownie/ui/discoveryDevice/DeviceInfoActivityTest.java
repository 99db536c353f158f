/*
 * Signs in, opens My Devices through the activity on top, and taps the title bar's right button to
 * reach the device info screen. It checks that the screen shows the "make sure your devices" text,
 * then taps the left button and expects the very same My Devices instance back on top.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J32: the device info page opens from My Devices and closes back to it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    @BeforeClass
    public static void standInsUp() {
        // Brings up the host and the LAN servers once for the whole class; if the LAN cannot
        // start, an IllegalStateException is thrown.
        LanHost.up();
    }

    @Test
    public void opensFromMyDevicesAndClosesBack() {
        LanHost.signIn();
        MyDevicesActivity devices = LanHost.open(MyDevicesActivity.class, new android.content.Intent(Host.app(), MyDevicesActivity.class));
        devices.getTitleBar().findViewById(R.id.right_resource).performClick();
        DeviceInfoActivity info = Host.await(DeviceInfoActivity.class);
        assertTrue(Host.text(info), Host.text(info).contains(info.getString(R.string.layout_make_sure_your_devices)));

        info.getTitleBar().findViewById(R.id.left_resource).performClick();
        // assertSame checks identity, so a new My Devices instance would fail here: the left
        // button must return to the existing one.
        assertSame(devices, Host.await(MyDevicesActivity.class));
    }
}
