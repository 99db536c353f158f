package com.jalnovia.brownie.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garnelix.lip.LIPSdk;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.coaching.CoachingIntroActivity;
import com.jalnovia.brownie.ui.onboarding.OnboardingActivity;

import org.junit.Test;

/**
 * J1: the start routes a fresh install to onboarding and a signed-in start, through Firebase with
 * the stored custom token, to the dashboard with no sign-in screen; a stored token that Firebase
 * refuses is replaced by a new cloud sign-in on the way.
 */
public class SplashActivityTest extends SignedInBase {

    private static void startFromSplash() {
        SplashActivity splash = Host.launch(SplashActivity.class);
        Host.endSplashVideo(splash);
        Host.idleUntil("the splash's route", () -> Host.settle() != null && splash.isDestroyed());
        assertTrue(Host.top() instanceof DashBoardActivity || Host.top() instanceof CoachingIntroActivity);
    }

    @Test
    public void routesFreshAndSignedInStarts() {
        Host.endSplashVideo(Host.launch(SplashActivity.class));
        Host.await(OnboardingActivity.class);
        Host.idleUntil("environment config", () -> LIPSdk.getConfiguration() != null);

        signIn();
        startFromSplash();

        // As a new process does: the managers read the stored session, whose Firebase token is refused.
        AppPreference preference = ApplicationManager.getInstance().getAppPreference();
        preference.setPreference("brownie_firebase_token", "refused");
        ApplicationManager.getInstance().getAuthenticationManager().clearInstance();
        ApplicationManager.getInstance().init();
        startFromSplash();
        assertNotEquals("refused", preference.getPreference("brownie_firebase_token", null));
        assertTrue(preference.getPreference("sign_in_response", "").contains(
                preference.getPreference("brownie_firebase_token", null)));
    }
}
