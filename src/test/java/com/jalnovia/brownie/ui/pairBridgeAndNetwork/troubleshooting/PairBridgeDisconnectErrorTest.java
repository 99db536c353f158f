/*
 * Checks that both pairing failures lead to PairBridgeDisconnectError and that its Retry opens a
 * fresh PairBridgeAndNetworkActivity, which then pairs. The first failure is a scan with no bridge
 * advertising; the second is a paired bridge powering off.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.troubleshooting;

import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BridgeStandIn;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.PairBridgeAndNetworkActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: no bridge within the scan's minute, then the bridge drops the link: each error screen's Retry pairs again. */
@RunWith(RobolectricTestRunner.class)
public class PairBridgeDisconnectErrorTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void retryAfterATimeoutOrADisconnectPairsAgain() {
        Host.bluetoothOn();
        // Built without advertise, so the first scan finds nothing.
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0E", "0001");
        Activity pairing = Host.launch(PairBridgeAndNetworkActivity.class);
        pairing.findViewById(R.id.pair_bridge_footer).performClick();
        // 61000 ms runs the clock a second past the scan's minute, so the timeout fires.
        Host.pass(61000);

        // Advertising starts only after the timeout, so the retry's scan can find the bridge.
        bridge.advertise();
        Host.await(PairBridgeDisconnectError.class).findViewById(R.id.right_button).performClick();
        Activity again = Host.await(PairBridgeAndNetworkActivity.class);
        // Retry must start a new activity, not reuse the failed one.
        assertNotSame(pairing, again);
        Host.idleUntil("the bridge paired", () -> again.findViewById(R.id.bridge_pair_success_footer) != null);

        bridge.powerOff();
        Host.await(PairBridgeDisconnectError.class).findViewById(R.id.right_button).performClick();
        Activity third = Host.await(PairBridgeAndNetworkActivity.class);
        Host.idleUntil("the bridge paired", () -> third.findViewById(R.id.bridge_pair_success_footer) != null);
    }
}
