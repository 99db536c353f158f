package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: the About screen, opened through its Activity and layout, shows the version and build. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @Test
    public void aboutShowsVersionAndBuild() {
        String text = Host.text(Host.launch(AppInfoActivity.class));
        assertTrue(text, text.contains("Version | 1.5.5 | Build | 23 | Privacy policy"));
    }
}
