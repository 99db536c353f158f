package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.Session;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J39: the About screen, opened through its Activity and layout, shows the version and build; its
 * privacy policy line opens the policy's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void aboutShowsVersionAndBuild() {
        AppInfoActivity about = Host.launch(AppInfoActivity.class);
        String text = Host.text(about);
        assertTrue(text, text.contains("Version | 1.5.5 | Build | 23 | Privacy policy"));

        Host.idleUntil("the environment config", () -> Session.WEB_SERVICE_URL != null);
        SettingNotificationActivityTest.tapRow(about, R.id.app_info_list, 2);
        Host.settle();
        assertTrue(Host.lastPage, Host.lastPage.contains("Privacy policy"));
    }
}
