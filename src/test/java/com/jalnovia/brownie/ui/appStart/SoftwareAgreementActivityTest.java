package com.jalnovia.brownie.ui.appStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.PairBridgeAndNetworkActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** J15: set up from get started reads the agreement from the web service, then goes on to pairing. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareAgreementActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void agreementLoadsThenSetupGoesOn() throws Exception {
        GetStartedActivity getStarted = Host.launch(GetStartedActivity.class);
        getStarted.findViewById(R.id.get_started_setup).performClick();
        SoftwareAgreementActivity agreement = Host.await(SoftwareAgreementActivity.class);
        View accept = agreement.findViewById(R.id.software_agreement_footer);
        assertEquals(View.GONE, accept.getVisibility());

        // The web view's part: it loads the page and tells its client.
        WebView web = agreement.findViewById(R.id.software_agreement_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes()).contains("Software license agreement"));
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, accept.getVisibility());

        accept.performClick();
        Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(PairBridgeAndNetworkActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(agreement.isFinishing());
    }
}
