package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: log out from the menu: back to get started, the session signed out, and no request the
 * app makes afterwards carries the account's bearer token.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void logOut() {
        Host.signIn().getTitleBar().findViewById(R.id.left_resource).performClick();
        Host.await(SettingMenuActivity.class).findViewById(R.id.logout).performClick();
        Host.await(GetStartedActivity.class);
        assertFalse(((Session) Host.app()).isLoggedIn());
        assertTrue(new Request().getHeaders().toString(), !new Request().getHeaders().containsKey("Authorization"));
    }
}
