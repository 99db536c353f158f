package com.garnelix.lip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;
import com.garnelix.lip.standin.SignInServer;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in SDK's login chain: a wrong password is refused on the sign-in page and nothing is
 * reported; the right one, on the same page, reaches onLoginSuccess once with the service's tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void wrongPasswordRefusedThenSignedIn() {
        Activity activity = Host.launch(GetStartedActivity.class);
        Host.idleUntil("the SDK's configuration", () -> LIPSdk.getConfiguration() != null);
        List<Object> results = new ArrayList<>();
        LoginController.getInstance().registerLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo, AccountToken accountToken) {
                results.add(userInfo);
                results.add(accountToken);
            }

            @Override
            public void onLoginError(UserInfo userInfo, int reason, String message) {
                results.add(reason);
            }
        });
        LoginController.getInstance().requestLogin(activity,
                new LoginOptions.Builder().setIsPersistToken(true).setIsValidate(true).build());

        Host.settleAs(Host.EMAIL, "not-the-password");
        assertTrue(Host.lastPage, Host.lastPage.contains("Wrong email or password"));
        assertTrue(results.isEmpty());

        Host.browse(Host.lastUrl);
        Host.idleUntil("the login result", () -> Host.settle() != null && !results.isEmpty());
        Host.settle();
        assertEquals(2, results.size());
        assertEquals(Host.EMAIL, ((UserInfo) results.get(0)).getEmail());
        assertEquals(Host.EMAIL, SignInServer.emailForAccessToken(((AccountToken) results.get(1)).getAccessToken()));
    }
}
