/*
 * Signs in and opens the troubleshooter for one bridge address. A config report that arrives
 * before the check is started must leave the screen open. Only after the check button is clicked
 * does the answer open SettingMenuBridgeActivity, whose text must name the bridge as connected.
 */
package com.jalnovia.brownie.troubleshoot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;

import org.junit.Test;

/** J21: the troubleshooter pings the bridge; its answer through the cloud opens the bridge list. */
public class BridgeTroubleShootActivityTest extends SignedInBase {

    @Test
    public void pingAnsweredReportsTheBridgeConnected() {
        signIn();
        BridgeTroubleShootActivity check = Host.launch(BridgeTroubleShootActivity.class,
                BridgeTroubleShootActivity.getStartIntent(Host.app(), "b0:00:00:00:00:01"));
        assertTrue(Host.text(check).contains("HOME BRIDGE"));
        // A config sync before the check is started is no answer to a ping.
        boolean[] synced = {false};
        // Only records that an event with this number went by, so the test knows the report was
        // handled before it checks that the screen is still open.
        IEventObserver sync = (event, status, request, response, e) -> synced[0] |= event == 6001;
        ApplicationManager.getInstance().getEventManager().addObserver(sync);
        report("cfg/app/buttons/C0:00:00:00:00:01/status/lastSeen", 1700000001000L);
        Host.idleUntil("the sync", () -> synced[0]);
        assertFalse(check.isFinishing());
        check.findViewById(R.id.check_bridge_btn).performClick();

        SettingMenuBridgeActivity list = Host.await(SettingMenuBridgeActivity.class);
        assertTrue(Host.text(list), Host.text(list).contains(
                list.getString(R.string.bridge_connect_msg, "HOME BRIDGE")));
    }
}
