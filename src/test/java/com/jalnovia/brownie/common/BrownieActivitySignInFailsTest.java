/*
 * Signs in, then revokes both the cloud access token and the account token through their sign-out
 * endpoints, so neither the app's own token nor the one behind a silent sign-in still works. A
 * press on the first card of the dashboard's second page then meets the refusal. The test waits
 * until the activity's shown text holds the login-required string.
 */
package com.jalnovia.brownie.common;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.standin.SignInServer;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** J6's error path: when the silent sign-in after a 401 fails too, a toast asks to log in again. */
public class BrownieActivitySignInFailsTest extends SignedInBase {

    /**
     * Posts with the given bearer token and reads the response code only so that the request is
     * actually sent; the status itself is not checked.
     */
    private static void signOut(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getResponseCode();
    }

    @Test
    public void failedSilentSignInAsksToLogInAgain() throws Exception {
        DashBoardActivity dashboard = Host.signIn();
        signOut(CloudServer.baseUrl() + "/api/sign-out", dashboard.getSharedPreferences("pref:Pop",
                Context.MODE_PRIVATE).getString("brownie_access_token", null));
        // The account token is stored as JSON, so its access token is parsed out before it is
        // revoked.
        signOut(SignInServer.baseUrl() + "/signout", AccountToken.fromJson(dashboard.getSharedPreferences(
                "lip_account", Context.MODE_PRIVATE).getString("account_token", null)).getAccessToken());

        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        Host.idle();
        Host.press(((RecyclerView) dashboard.findViewById(R.id.my_recycler_view)).getChildAt(0), "sp");
        Host.idleUntil("the log-in toast", () -> Host.text(dashboard).contains(dashboard.getString(R.string.login_required)));
    }
}
