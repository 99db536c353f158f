/*
 * Checks both buttons of the get-started screen. Each click must destroy the screen, so each
 * button gets a fresh launch: setup must lead to the agreement, and log in must lead to a running
 * dashboard.
 */
package com.jalnovia.brownie.ui.appStart.fragment;

import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.appStart.SoftwareAgreementActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;

import org.junit.Test;

/** J3: "Set up" leads to the software agreement; "Log in" signs in and hands over to the dashboard. */
public class GetStartedFragmentTest extends SignedInBase {

    @Test
    public void setUpOrLogIn() {
        GetStartedActivity getStarted = Host.launch(GetStartedActivity.class);
        getStarted.findViewById(R.id.get_started_setup).performClick();
        Host.await(SoftwareAgreementActivity.class);
        // Destroyed rather than merely finishing: the old screen's lifecycle has run to its end.
        assertTrue(getStarted.isDestroyed());

        // A second launch is needed because the first instance is already gone.
        GetStartedActivity again = Host.launch(GetStartedActivity.class);
        again.findViewById(R.id.get_started_login).performClick();
        Host.awaitRunning(DashBoardActivity.class);
        assertTrue(again.isDestroyed());
    }
}
