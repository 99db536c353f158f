/*
 * Extends SignedInBase. The test signs in and checks the session and the "Kitchen Switch" button,
 * then launches LoginActivity on its sign-up page. It waits for that page to finish with RESULT_OK
 * and checks that the stored database URL now names the new account and that the button list is
 * empty.
 */
package com.jalnovia.brownie.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * J4: signing in loads the account's live config; creating an account (the sign-up page) signs in
 * to a new, empty account in the cloud.
 */
public class LoginActivityTest extends SignedInBase {

    /**
     * Builds a fresh list of the names of UIAdapter's buttons, in the adapter's order, on each
     * call.
     */
    private static List<String> switches() {
        List<String> names = new ArrayList<>();
        for (UIButton button : UIAdapter.getInstance().getUiButtons()) {
            names.add(button.getName());
        }
        return names;
    }

    @Test
    public void signInAndCreateAnAccount() {
        signIn();
        assertTrue(((Session) Host.app()).isLoggedIn());
        assertTrue(switches().contains("Kitchen Switch"));

        String email = "new.user@example.com";
        Activity create = Host.launch(LoginActivity.class, LoginActivity.getStartIntent(Host.app(), true, true));
        // The wait ends only when settleAs returns non-null for the new credentials and the
        // sign-up activity has also been destroyed.
        Host.idleUntil("account creation", () -> Host.settleAs(email, "new-password-1") != null && create.isDestroyed());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(CloudServer.databaseUrl(email),
                ApplicationManager.getInstance().getAppPreference().getPreference("firebase_uri", null));
        // The new account has no buttons, so the signed-in account's buttons must all be gone.
        assertTrue(switches().isEmpty());
    }
}
