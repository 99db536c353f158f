/*
 * Walks a new user from the splash video through onboarding, get started and the software
 * agreement into bridge pairing, then Wi-Fi setup and switch discovery. A BridgeStandIn offers
 * three networks; the test checks that the strongest is preselected, that the password sent over
 * differs from the typed text, and that the bridge ends on that network with the new account's
 * database URL. Once the Wi-Fi page is in play, waits go through until, which moves the clock and
 * lets the sign-up settle on each poll.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BridgeStandIn;
import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.appStart.SoftwareAgreementActivity;
import com.jalnovia.brownie.ui.onboarding.OnboardingActivity;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchDiscoveryActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.BooleanSupplier;

/** J16: a new user sets up the first bridge from the app's start, then goes on to add a switch. */
@RunWith(RobolectricTestRunner.class)
public class PairBridgeAndNetworkActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void firstBridgeIsSetUpOverBluetoothAndComesOnline() {
        Host.bluetoothOn();
        // The middle argument ranks the networks: HomeNet at 100 beats Attic at 72 and Cafe at 9,
        // so HomeNet is the one expected to be chosen; Cafe has no password.
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0A", "0001")
                .network("Cafe", 9, null).network("HomeNet", 100, "home-secret").network("Attic", 72, "attic-secret")
                .advertise();

        Host.endSplashVideo(Host.launch(SplashActivity.class));
        Activity onboarding = Host.await(OnboardingActivity.class);
        ViewPager pager = Host.find(onboarding.getWindow().getDecorView(), ViewPager.class);
        // Goes to the last onboarding page without the page animation before next is tapped.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        Host.idle();
        onboarding.findViewById(R.id.next_container).performClick();
        Host.await(GetStartedActivity.class).findViewById(R.id.get_started_setup).performClick();
        Host.await(SoftwareAgreementActivity.class).findViewById(R.id.software_agreement_footer).performClick();

        Activity pairing = Host.await(PairBridgeAndNetworkActivity.class);
        pairing.findViewById(R.id.pair_bridge_footer).performClick();
        Host.idleUntil("the bridge paired", () -> pairing.findViewById(R.id.bridge_pair_success_footer) != null);
        // The Wi-Fi page lays itself out again on every frame: from here frames come with the
        // clock, which each wait lets run.
        ShadowChoreographer.setPaused(true);
        pairing.findViewById(R.id.bridge_pair_success_footer).performClick();
        until("the Wi-Fi page", () -> pairing.findViewById(R.id.add_network_choose_wifi_body) != null);
        TextView chosen = pairing.findViewById(R.id.add_network_choose_wifi_body);
        // The list has arrived only once the bridge has received its first command and the chosen
        // text is neither empty nor the placeholder string.
        until("the Wi-Fi list", () -> bridge.received.size() == 1 && chosen.getText().length() > 0
                && !chosen.getText().toString().equals(pairing.getString(R.string.add_network_place_holder)));
        Host.screen(pairing);
        // the strongest network comes first and is chosen
        assertEquals("HomeNet", chosen.getText().toString());
        ((TextView) pairing.findViewById(R.id.add_network_wifi_password)).setText("home-secret");
        pairing.findViewById(R.id.add_network_confirm).performClick();

        until("the bridge on Wi-Fi", () -> "HomeNet".equals(bridge.ssid));
        // The second command received, the one after the list request, carries the password, which
        // must not equal what was typed.
        assertNotEquals("home-secret", bridge.received.get(1).getAsJsonObject("data").get("password").getAsString());
        until("the bridge online", () -> bridge.account != null);
        assertEquals(CloudServer.databaseUrl("new.user@example.com"), bridge.account);

        until("setup completed", () -> Host.top() instanceof BridgeSetupCompletedActivity);
        Host.top().findViewById(R.id.pair_completed_continue).performClick();
        until("switch discovery", () -> Host.top() instanceof PopSwitchDiscoveryActivity);
    }

    /** Waits as the phone runs: the clock goes on, activities start, a new account signs up. */
    private static void until(String what, BooleanSupplier done) {
        // Each poll moves the clock 16 ms, lets the new account's sign-up settle, then checks the
        // condition; with the choreographer paused, this is what lets frames run.
        Host.idleUntil(what, () -> {
            Host.pass(16);
            Host.settleAs("new.user@example.com", "new-password");
            return done.getAsBoolean();
        });
    }
}
