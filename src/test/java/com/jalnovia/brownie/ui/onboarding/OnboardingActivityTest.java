/*
 * Launches the tour, jumps its pager to the last page and taps next. The test then expects
 * GetStartedActivity to open and the tour activity to be destroyed.
 */
package com.jalnovia.brownie.ui.onboarding;

import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the tour's last page leads on to get started, and the tour leaves the back stack. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void lastPageLeadsToGetStarted() {
        OnboardingActivity onboarding = Host.launch(OnboardingActivity.class);
        ViewPager pager = Host.find(onboarding.getWindow().getDecorView(), ViewPager.class);
        // The count minus one is the last index; passing false skips the scroll animation, so the
        // page is current at once, and the idle settles it before the tap.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        Host.idle();
        onboarding.findViewById(R.id.next_container).performClick();

        Host.await(GetStartedActivity.class);
        assertTrue(onboarding.isDestroyed());
    }
}
