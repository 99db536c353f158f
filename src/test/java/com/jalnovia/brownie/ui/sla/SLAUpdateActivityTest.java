/*
 * Makes the account's accepted eula and tos older by writing 1500000000000 under cfg/app/policies,
 * then signs in from the get-started screen. Back must leave the update screen on top, and the
 * privacy line is hidden. The terms link opens a page under /legal/terms. The accept button stays
 * disabled until both boxes are ticked, and accepting closes the screen and leaves 1577836800000
 * for both policies in the account tree.
 */
package com.jalnovia.brownie.ui.sla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.appStart.SlaPrivacyPolicyActivity;
import com.jalnovia.brownie.ui.coaching.CoachingIntroActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * J35: the account accepted older terms and licence than the cloud's current ones, so after
 * sign-in the dashboard puts up the update screen, which back does not close; each document
 * opens from its line, and accepting reaches /api/accept and the account's policies.
 */
@RunWith(RobolectricTestRunner.class)
public class SLAUpdateActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    /**
     * Walks cfg, app and policies in the account tree; any missing level throws instead of
     * returning null.
     */
    private static Object accepted(String policy) {
        Map<?, ?> app = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) CloudServer.accountTree(Host.EMAIL)).get("cfg")).get("app");
        return ((Map<?, ?>) app.get("policies")).get(policy);
    }

    @Test
    public void updatedPoliciesBlockUntilAccepted() {
        String policies = CloudServer.databaseUrl(Host.EMAIL) + "/cfg/app/policies/";
        FirebaseDatabase.getInstance().getReferenceFromUrl(policies + "eula").setValue(1500000000000L);
        FirebaseDatabase.getInstance().getReferenceFromUrl(policies + "tos").setValue(1500000000000L);
        Host.launch(GetStartedActivity.class).findViewById(R.id.get_started_login).performClick();
        Host.awaitRunning(SLAUpdateActivity.class);
        // The coaching intro may be on top after sign-in; backing out of it brings the update
        // screen forward.
        if (Host.top() instanceof CoachingIntroActivity) {
            Host.top().onBackPressed();
        }
        SLAUpdateActivity update = Host.await(SLAUpdateActivity.class);
        update.onBackPressed();
        assertTrue(Host.settle() == update);
        assertEquals(View.GONE, update.findViewById(R.id.accept_privacy_policy_container).getVisibility());

        TextView terms = update.findViewById(R.id.accept_tos_text);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        SlaPrivacyPolicyActivity page = Host.await(SlaPrivacyPolicyActivity.class);
        // The shadow WebView records the last URL loaded, so the page's address can be checked
        // without rendering it.
        String url = shadowOf((WebView) page.findViewById(R.id.software_agreement_web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(CloudServer.baseUrl() + "/legal/terms"));
        Host.browse(url);
        assertTrue(Host.lastPage, Host.lastPage.contains("Terms of use"));
        page.onBackPressed();
        Host.await(SLAUpdateActivity.class);

        View accept = update.findViewById(R.id.accept_sla_button);
        update.findViewById(R.id.accept_sla).performClick();
        // With only the licence box ticked, the accept button stays disabled.
        assertFalse(accept.isEnabled());
        update.findViewById(R.id.accept_tos).performClick();
        accept.performClick();
        Host.idleUntil("the update screen to close", () -> {
            Host.settle();
            return update.isDestroyed();
        });
        assertEquals(1577836800000L, accepted("eula"));
        assertEquals(1577836800000L, accepted("tos"));
    }
}
