package com.jalnovia.brownie.ui.popSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ViewFlipper;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.popSwitch.popButtonDiscovery.NameYourSwitchActivity;
import com.jalnovia.brownie.ui.popSwitch.troubleshoot.SwitchAdditionError;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Map;

/**
 * J22: the bridge listens for a new switch through the cloud; no press within the minute shows
 * the error screen, whose retry listens again; the pressed switch joins the account and is named.
 */
public class PopSwitchDiscoveryActivityTest extends SignedInBase {

    private static final String MODE = "cfg/app/bridges/b0:00:00:00:00:01/status/addButtonMode";
    private static final String SWITCH = "cfg/app/buttons/C0:00:00:00:00:03";

    @Test
    public void timeOutRetryThenAddAndName() {
        signIn();
        PopSwitchDiscoveryActivity discovery = Host.launch(PopSwitchDiscoveryActivity.class);
        ViewFlipper screens = discovery.findViewById(R.id.addSwitchFlipper);
        Host.idleUntil("the bridge listening", () -> screens.getDisplayedChild() == 1);
        assertEquals(1L, tree(MODE));

        Host.pass(60_000);
        SwitchAdditionError error = Host.await(SwitchAdditionError.class);
        assertTrue(Host.text(error).contains(error.getString(R.string.add_switch_error)));
        Host.idleUntil("the bridge stopped listening", () -> Long.valueOf(0).equals(tree(MODE)));
        // The person reads the error while the bridge's stop comes back to the app.
        long read = System.currentTimeMillis() + 1000;
        Host.idleUntil("the error read", () -> System.currentTimeMillis() > read);
        error.findViewById(R.id.right_button).performClick();
        Host.await(PopSwitchDiscoveryActivity.class);
        Host.idleUntil("listening again", () -> Long.valueOf(1).equals(tree(MODE)) && screens.getDisplayedChild() == 1);

        // A new switch is pressed late in the new minute: the bridge provisions it into the
        // account, and only the new attempt's timer runs.
        Host.pass(50_000);
        report(MODE, 2);
        Host.idleUntil("provisioning", () -> screens.getDisplayedChild() == 2);
        Host.pass(15_000);
        assertTrue(Host.settle() instanceof PopSwitchDiscoveryActivity);
        report(SWITCH, Map.of("new", 1L, "name", "SW-0003", "key", "k3", "disabled", 0L,
                "info", Map.of("unitId", "SW-0003", "skinId", 1L, "color", 3L),
                "status", Map.of("fw", "1.2.0", "battery", 100L, "lastSeen", System.currentTimeMillis(), "reset", 0L)));
        // The naming screen sets new layout params on each global layout, so each frame asks for
        // the next one: frames run only as the clock moves on, a frame at a time.
        Host.idleUntil("the switch in the app", () ->
                ApplicationManager.getInstance().getConfigManager().getButton("C0:00:00:00:00:03") != null);
        ShadowChoreographer.setPaused(true);
        report(MODE, 0);
        Host.idleUntil("the switch added", () -> {
            Host.pass(500);
            return Host.settle() instanceof NameYourSwitchActivity;
        });
        NameYourSwitchActivity naming = (NameYourSwitchActivity) Host.top();

        EditText name = naming.findViewById(R.id.enter_name);
        name.setText("Hall switch");
        naming.findViewById(R.id.footer).performClick();
        Host.idleUntil("the dashboard", () -> {
            Host.pass(20);
            return Host.settle() instanceof DashBoardActivity;
        });
        assertEquals("HALL SWITCH", tree(SWITCH + "/name"));
        assertEquals("logi", tree(SWITCH + "/eco"));
        Host.idleUntil("the switch on the dashboard", () -> {
            Host.pass(20);
            return Host.text(Host.top()).contains("HALL SWITCH");
        });
    }
}
