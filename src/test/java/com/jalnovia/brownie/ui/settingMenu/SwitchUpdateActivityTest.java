/*
 * Follows one switch firmware update through the states the bridge reports under
 * status/updateButtonMode. Raising the bridge's firmware for key 401 to 1.3.0 makes the Kitchen
 * Switch row offer the update. The update screen's flipper moves to child 1 once the app has set
 * the mode to 1, and to child 2 when mode 2 is reported. The screen finishes after the switch
 * reports 1.3.0 and the mode returns to 0.
 */
package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchFWUpdateActivity;

import org.junit.Test;

/**
 * J23: the bridge carries newer switch firmware, so the list offers the update; the bridge goes
 * into update mode through the cloud, the pressed switch takes the firmware, and the list says so.
 */
public class SwitchUpdateActivityTest extends SignedInBase {

    private static final String BRIDGE = "cfg/app/bridges/b0:00:00:00:00:01/";

    @Test
    public void switchTakesTheBridgesFirmware() {
        signIn();
        report(BRIDGE + "btnFw/401", "1.3.0");
        Host.idleUntil("the firmware in the app", () -> "1.3.0".equals(
                ApplicationManager.getInstance().getConfigManager().getAllBridge().get(0).getFW("401")));
        SwitchUpdateActivity updates = Host.launch(SwitchUpdateActivity.class);
        View row = row(updates, "Kitchen Switch");
        // An activated update view is how the row shows that the bridge holds newer firmware than
        // the switch.
        assertTrue(row.findViewById(R.id.update_fw_view).isActivated());
        row.findViewById(R.id.update_fw_view).performClick();

        PopSwitchFWUpdateActivity update = Host.await(PopSwitchFWUpdateActivity.class);
        ViewFlipper screens = update.findViewById(R.id.addSwitchFlipper);
        Host.idleUntil("the bridge listening", () -> screens.getDisplayedChild() == 1);
        assertEquals(1L, tree(BRIDGE + "status/updateButtonMode"));
        assertTrue(Host.text(update).contains("KITCHEN SWITCH"));

        // The switch is pressed: the bridge provisions it, then the switch reports its firmware.
        report(BRIDGE + "status/updateButtonMode", 2);
        Host.idleUntil("provisioning", () -> screens.getDisplayedChild() == 2);
        report("cfg/app/buttons/C0:00:00:00:00:02/status/fw", "1.3.0");
        Host.idleUntil("the firmware in the app", () -> "1.3.0".equals(
                ApplicationManager.getInstance().getConfigManager().getButton("C0:00:00:00:00:02").getStatus().getFw()));
        report(BRIDGE + "status/updateButtonMode", 0);
        Host.idleUntil("the update ends", () -> {
            Host.pass(500);
            return update.isFinishing();
        });
        Host.await(SwitchUpdateActivity.class);
        assertTrue(Host.text(updates), Host.text(updates).contains("KITCHEN SWITCH was updated."));
        // The row is looked up again by name, as the list may have rebuilt its views after the
        // screen came back.
        assertEquals("1.3.0", ((TextView) row(updates, "Kitchen Switch").findViewById(R.id.switch_fw_version)).getText().toString());
        assertEquals(0L, tree(BRIDGE + "status/updateButtonMode"));
    }

    /**
     * Searches only the list's attached child views, so the switch must be on screen. When nothing
     * matches, the failure carries the whole screen text to show what was listed.
     */
    private static View row(SwitchUpdateActivity updates, String name) {
        ListView list = updates.findViewById(R.id.switch_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.switch_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + Host.text(updates));
    }
}
