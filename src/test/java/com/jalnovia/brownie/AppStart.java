package com.jalnovia.brownie;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.onboarding.OnboardingActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): a fresh install run in Robolectric with the stand-ins up, from the
 * launcher's SplashActivity through onboarding, get started and log in to the dashboard, the way
 * a person goes; each screen's text is printed and, with -Dscreens, drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void start() {
        Activity splash = Host.launch(SplashActivity.class);
        Host.endSplashVideo(splash);

        OnboardingActivity onboarding = Host.await(OnboardingActivity.class);
        ViewPager pager = Host.find(onboarding.getWindow().getDecorView(), ViewPager.class);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        Host.idle();
        Host.screen(onboarding);
        onboarding.findViewById(R.id.next_container).performClick();

        GetStartedActivity getStarted = Host.await(GetStartedActivity.class);
        getStarted.findViewById(R.id.get_started_login).performClick();

        Host.awaitRunning(DashBoardActivity.class);
    }
}
