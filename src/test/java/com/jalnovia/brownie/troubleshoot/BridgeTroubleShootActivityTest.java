package com.jalnovia.brownie.troubleshoot;

import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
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
        check.findViewById(R.id.check_bridge_btn).performClick();

        SettingMenuBridgeActivity list = Host.await(SettingMenuBridgeActivity.class);
        assertTrue(Host.text(list), Host.text(list).contains(
                list.getString(R.string.bridge_connect_msg, "HOME BRIDGE")));
    }
}
