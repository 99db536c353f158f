/*
 * Drives the setup path from the get-started screen into the agreement screen, checks that the URL
 * the web view was given really serves the license text, and then calls the web view client's
 * callbacks by hand, since Robolectric's web view only records what it is asked to load. The
 * accept footer must stay hidden until the page finishes, and a failed sub-resource must not raise
 * the app's dialog; only then is accept pressed to reach pairing.
 */
package com.jalnovia.brownie.ui.appStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.PairBridgeAndNetworkActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

/** J15: set up from get started reads the agreement from the web service, then goes on to pairing. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareAgreementActivityTest {

    /**
     * Runs Host.up once, before any test of the class; BeforeClass requires the method to be
     * static.
     */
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
        // The footer holding accept starts GONE, so it cannot be pressed before the page has
        // loaded.
        assertEquals(View.GONE, accept.getVisibility());

        // The web view's part: it loads the page and tells its client.
        WebView web = agreement.findViewById(R.id.software_agreement_web_view);
        // The shadow keeps the last URL passed to loadUrl; the test fetches that address itself to
        // prove the page exists.
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure shows which address answered.
        assertEquals(url, 200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes()).contains("Software license agreement"));
        // The callbacks are called in the order a real load delivers them, and the footer is only
        // checked after onPageFinished.
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // An image of the page that fails to load leaves the agreement up.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // The request proxy answers false for every boolean query, so isForMainFrame reports a
        // sub-resource such as an image rather than the page itself.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        // Passes when no dialog was shown at all or when the latest dialog is of another kind.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BrownieDialog);

        accept.performClick();
        // getNextStartedActivity takes the next intent the agreement started.
        Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(PairBridgeAndNetworkActivity.class.getName(), next.getComponent().getClassName());
        // The agreement finishes itself, so it is not left beneath pairing.
        assertTrue(agreement.isFinishing());
    }
}
