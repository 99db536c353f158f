package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J36: the menu from the dashboard's title bar, with the account's name, email and the picture the
 * sign-in service holds, the rows and the unread count; a tap on the header opens the account.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMenuActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void menuWithAccountHeader() {
        Host.signIn().getTitleBar().findViewById(R.id.left_resource).performClick();
        SettingMenuActivity menu = Host.await(SettingMenuActivity.class);
        ImageView avatar = menu.findViewById(R.id.profile_image);
        Host.idleUntil("the picture", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        String text = Host.text(menu);
        assertTrue(text, text.startsWith("Menu | Alex Morgan | user@example.com | BRIDGES | MY DEVICES | SETTINGS (2)"));

        menu.findViewById(R.id.setting_menu_footer_layout).performClick();
        UserAccountActivity account = Host.await(UserAccountActivity.class);
        assertTrue(Host.text(account), Host.text(account).contains("Alex Morgan | user@example.com"));
        account.onBackPressed();
        assertEquals(menu, Host.settle());
    }
}
