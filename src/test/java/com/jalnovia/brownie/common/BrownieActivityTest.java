/*
 * Drives one signed-in session through three stages, and each stage relies on the state the one
 * before leaves. First it revokes the cloud access token, presses the first card of the
 * dashboard's second page and waits until the report tree's last event reads "lp". Then it sends a
 * hand-built request that the server fails on and accepts the dialog this raises. Last it backs
 * out of the dashboard and builds a new one, which must pass through the splash video before a
 * dashboard runs again.
 */
package com.jalnovia.brownie.common;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * J6: a press the cloud refuses (401) is resent after a silent sign-in; a request it fails on
 * (500) shows the server-error dialog; reopened once Firebase is let go, the app starts over.
 */
public class BrownieActivityTest extends SignedInBase {

    @Test
    public void signsInAgainOn401ShowsServerErrorAndRestarts() throws Exception {
        DashBoardActivity dashboard = Host.signIn();
        String token = dashboard.getSharedPreferences("pref:Pop", Context.MODE_PRIVATE)
                .getString("brownie_access_token", null);
        // Only the cloud token is revoked here, and the account token is left in place for the
        // silent sign-in that lets the press be resent.
        HttpURLConnection signOut = (HttpURLConnection) new URL(CloudServer.baseUrl() + "/api/sign-out").openConnection();
        signOut.setRequestMethod("POST");
        signOut.setRequestProperty("Authorization", "Bearer " + token);
        signOut.getResponseCode();

        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        Host.idle();
        Host.press(((RecyclerView) dashboard.findViewById(R.id.my_recycler_view)).getChildAt(0), "lp");
        Host.idleUntil("the press resent", () -> "lp".equals(tree("cfg/app/lastEvent/ev")));

        Request broken = new Request();
        broken.setEventType((short) 3008);
        broken.setUri(CloudServer.baseUrl() + "/api/sys/execute-recipe");
        broken.setBody("{\"button\": {}}");
        // Goes through the config manager's normal send path with an empty button object in the
        // body; the wait below depends on the server failing this request.
        ApplicationManager.getInstance().getConfigManager().sendRequest(broken);
        Host.idleUntil("the server-error dialog", () -> dialogText().contains(dashboard.getString(R.string.logi_server_issue)));
        answerDialog(true);

        dashboard.onBackPressed();
        Host.settle();
        // A new dashboard is created after the old one is backed out of, and the next two lines
        // expect it to route through SplashActivity first.
        Robolectric.buildActivity(DashBoardActivity.class).create();
        Host.endSplashVideo(Host.await(SplashActivity.class));
        Host.awaitRunning(DashBoardActivity.class);
    }
}
