/*
 * Walks the lock rules over both dashboard tabs by writing disabled flags into the config tree
 * with report and pressing rows. A locked switch shows its lock dialog on both the edit and the
 * control list. With the bridge also locked, the message becomes the combined one for that switch
 * and the bridge-only one for the other switch. Clearing the bridge lock while marking the living
 * room switch as reset makes its edit row offer to add it again.
 */
package com.jalnovia.brownie.ui.dashboard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchDiscoveryActivity;

import org.junit.Test;

/**
 * The lock rules of both tabs: a locked switch, a locked bridge, or both, each get their own
 * dialog instead of the press or the editor; a switch that was reset is offered to be added again.
 */
public class DashBoardLocksTest extends SignedInBase {

    /**
     * Config paths of the kitchen switch and of the bridge's disabled flag; the messages below
     * show that row 0 of both lists is the kitchen switch.
     */
    private static final String KITCHEN = "cfg/app/buttons/C0:00:00:00:00:02";
    private static final String BRIDGE = "cfg/app/bridges/b0:00:00:00:00:01/disabled";

    /**
     * Presses a row, checks the dialog text and dismisses the dialog, so the next press is not
     * blocked.
     */
    private static void pressShows(RecyclerView list, int row, String press, String text) {
        Host.press(list.getChildAt(row), press);
        assertTrue(dialogText(), dialogText().contains(text));
        answerDialog(false);
    }

    @Test
    public void locksStopPressesAndEditsAndAResetSwitchIsAddedAgain() {
        DashBoardActivity dashboard = Host.signIn();
        RecyclerView edit = dashboard.findViewById(R.id.dashboard_edit_recycler_view);
        report(KITCHEN + "/disabled", 1);
        Host.idleUntil("switch locked", () -> UIAdapter.getInstance().getUiButton("C0:00:00:00:00:02").isDisabled());
        pressShows(edit, 0, "sp", "Kitchen Switch is locked.");
        // Host.settle returns the top activity; it is still the dashboard, so the locked press
        // opened no editor.
        assertEquals(dashboard, Host.settle());

        ViewPager tabs = dashboard.findViewById(R.id.viewpager);
        tabs.setCurrentItem(1, false);
        Host.idle();
        RecyclerView control = dashboard.findViewById(R.id.my_recycler_view);
        pressShows(control, 0, "lp", "Kitchen Switch is locked.");
        report(BRIDGE, 1);
        Host.idleUntil("bridge locked", () -> !UIAdapter.getInstance().isBridgeEnable());
        // Row 0 is locked both ways and gets the combined message.
        pressShows(control, 0, "dp", "Home Bridge and Kitchen Switch are locked.");
        // Row 1 is only blocked by the bridge.
        pressShows(control, 1, "sp", "Home Bridge is locked.");
        // The last event's timestamp must still equal this fixed value after the locked presses.
        assertEquals(1700000000000L, tree("cfg/app/lastEvent/ts"));

        report(BRIDGE, 0);
        report("cfg/app/buttons/C0:00:00:00:00:01/status/reset", 1);
        // Both conditions are awaited together, so the press below sees the bridge unlocked and
        // the reset flag set.
        Host.idleUntil("living room reset", () -> UIAdapter.getInstance().isBridgeEnable()
                && UIAdapter.getInstance().getUiButton("C0:00:00:00:00:01").getStatus().isReset());
        tabs.setCurrentItem(0, false);
        Host.idle();
        // Row 1 of the edit list is the living room switch that was just reset.
        Host.press(edit.getChildAt(1), "sp");
        assertTrue(dialogText(), dialogText().contains(dashboard.getString(R.string.reset_button_alert)));
        // Accepting the reset alert leads to switch discovery.
        answerDialog(true);
        Host.await(PopSwitchDiscoveryActivity.class);
    }
}
