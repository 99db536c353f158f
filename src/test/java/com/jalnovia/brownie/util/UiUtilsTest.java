/*
 * Sets the cloud's current policies and the account's accepted ones in AppDataModerator, then
 * reads UiUtils' decision through due() for three sets of accepted versions.
 */
package com.jalnovia.brownie.util;

import static org.junit.Assert.assertEquals;

import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.App;
import com.jalnovia.brownie.data.model.AppConfig;
import com.jalnovia.brownie.data.model.AppConfigPolicies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which updated policies are due (J35): one in force whose version is newer than the one the
 * account accepted, or any in force when the account has accepted none; never one not yet in force.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    private static AppConfigPolicies policies(long eula, long privacy, long tos) {
        AppConfigPolicies policies = new AppConfigPolicies();
        policies.setEula(eula);
        policies.setPrivacy(privacy);
        policies.setTos(tos);
        return policies;
    }

    private static String due() {
        // The three flags are cleared first, so each result comes only from this call of
        // toShowSLAAndPolicy.
        UiUtils.setToShowSLA(false);
        UiUtils.setToShowPrivacy(false);
        UiUtils.setToShowTos(false);
        return UiUtils.toShowSLAAndPolicy() + " " + UiUtils.isShowSLA() + " " + UiUtils.isShowPrivacy() + " " + UiUtils.isToShowTos();
    }

    @Test
    public void duePolicies() {
        long now = System.currentTimeMillis();
        AppDataModerator data = AppDataModerator.getInstance();
        AppConfig config = new AppConfig();
        // The current eula and privacy came into force a minute ago; tos comes into force only an
        // hour from now.
        config.setPolicies(policies(now - 60000, now - 60000, now + 3600000));
        data.setAppConfig(config);
        App app = new App();
        app.setPolicies(policies(now - 120000, now - 60000, now - 120000));
        data.setApp(app);
        // Accepted eula is older than current, privacy equal, and tos older but not yet in force,
        // so only the licence is due.
        assertEquals("true true false false", due());

        app.setPolicies(null);
        // With nothing accepted, eula and privacy are due; tos still waits for its time.
        assertEquals("true true true false", due());

        app.setPolicies(policies(now - 60000, now - 60000, now - 120000));
        assertEquals("false false false false", due());
    }
}
