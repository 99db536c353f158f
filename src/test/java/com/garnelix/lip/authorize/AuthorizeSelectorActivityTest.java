package com.garnelix.lip.authorize;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnelix.lip.account.model.AuthorizeRequest;
import com.jalnovia.brownie.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J43: the authorize screen, started by its intent, runs the social sign-in and finishes; no code
 * registers an AuthorizeListener, so the result has no receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeSelectorActivityTest {

    @Test
    public void authorizeRunsAndFinishes() {
        Intent intent = new Intent(Host.app(), AuthorizeSelectorActivity.class)
                .putExtra(AuthorizeRequest.PROVIDER, "Google")
                .putExtra(AuthorizeRequest.PROD_NAME, "bridge")
                .putExtra(AuthorizeRequest.SERIAL_NUMBER, "SN1")
                .putExtra(AuthorizeRequest.CODE_CHALLANGE, "challenge")
                .putExtra(AuthorizeRequest.CHALLANGE_METHOD, "S256");
        AuthorizeSelectorActivity authorize = Host.launch(AuthorizeSelectorActivity.class, intent);
        Host.settle();

        assertTrue(authorize.isDestroyed());
    }
}
