package com.garnelix.lip.authorize;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garnelix.lip.AuthorizeListener;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.account.model.AuthorizeRequest;
import com.garnelix.lip.account.model.SocialIdentity;
import com.jalnovia.brownie.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J43: the authorize screen, started by its intent, runs the social sign-in and reports to the
 * AuthorizeListener the caller handed in: the identity of a provider an account is linked to
 * (the seeded social@example.com, Google), an error for a provider none is, 13 for a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeSelectorActivityTest {

    private final List<Object> results = new ArrayList<>();

    @BeforeClass
    public static void up() {
        Host.up();
    }

    @Test
    public void authorizeReportsToTheListener() {
        LoginController.getInstance().registerAuthListener(new AuthorizeListener() {
            @Override
            public void onAuthorizeSuccess(SocialIdentity socialIdentity) {
                results.add(socialIdentity.getProvider());
            }

            @Override
            public void onAuthorizeError(int errorCode, String errorMessage) {
                results.add(errorCode);
            }
        });
        for (String provider : new String[]{"Google", "Apple", null}) {
            Intent intent = new Intent(Host.app(), AuthorizeSelectorActivity.class)
                    .putExtra(AuthorizeRequest.PROVIDER, provider)
                    .putExtra(AuthorizeRequest.PROD_NAME, "Brownie Bridge")
                    .putExtra(AuthorizeRequest.SERIAL_NUMBER, "BR-7731-0042")
                    .putExtra(AuthorizeRequest.CODE_CHALLANGE, "challenge")
                    .putExtra(AuthorizeRequest.CHALLANGE_METHOD, "S256");
            Host.launch(AuthorizeSelectorActivity.class, intent);
            Host.settle();
        }

        assertEquals(Arrays.asList("Google", LoginController.AUTHENTICATION_FAILED, 13), results);
    }
}
