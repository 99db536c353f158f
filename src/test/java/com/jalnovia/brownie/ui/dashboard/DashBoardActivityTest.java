/*
 * Signs in to a dashboard with one bridge and two switches, then changes the account's config tree
 * through report and watches the UI react. With the bridge marked disabled, the right header
 * button shows the lock dialog. After every bridge and switch is removed while the settings menu
 * is open, the dashboard shows the no-bridge body, and its add button opens the multi-bridge
 * screen.
 */
package com.jalnovia.brownie.ui.dashboard;

import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.MultiBridgeActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingMenuActivity;

import org.junit.Test;

/** J8: the dashboard's tabs, the lock dialog of a locked bridge, and the way to a first bridge. */
public class DashBoardActivityTest extends SignedInBase {

    @Test
    public void lockedBridgeShowsTheLockAndNoBridgeOffersOne() {
        DashBoardActivity dashboard = Host.signIn();
        // The tab labels come first, then the switch names in that order; the full text is the
        // failure message.
        assertTrue(Host.text(dashboard), Host.text(dashboard).startsWith("Edit | Control | Kitchen Switch | Living Room Switch"));

        report("cfg/app/bridges/b0:00:00:00:00:01/disabled", 1);
        // The change arrives asynchronously, so the test idles until UIAdapter sees it before
        // pressing.
        Host.idleUntil("the bridge locked", () -> !UIAdapter.getInstance().isBridgeEnable());
        dashboard.findViewById(R.id.right_resource).performClick();
        assertTrue(dialogText(), dialogText().contains("Home Bridge is locked."));
        // Answering false dismisses the dialog, so the next click reaches the dashboard.
        answerDialog(false);

        dashboard.findViewById(R.id.left_resource).performClick();
        SettingMenuActivity menu = Host.await(SettingMenuActivity.class);
        // Reporting null for the bridges and the buttons must empty both lists, as the wait below
        // checks.
        report("cfg/app/bridges", null);
        report("cfg/app/buttons", null);
        Host.idleUntil("no bridge and no switch", () -> UIAdapter.getInstance().getUiBridges().isEmpty()
                && UIAdapter.getInstance().getUiButtons().isEmpty());
        // Going back makes the dashboard show the emptied state, not the one it had before the
        // menu opened.
        menu.onBackPressed();
        Host.await(DashBoardActivity.class);
        assertTrue(Host.text(dashboard), Host.text(dashboard).contains(dashboard.getString(R.string.no_bridge_found_body)));
        dashboard.findViewById(R.id.add_bridge).performClick();
        Host.await(MultiBridgeActivity.class);
    }
}
