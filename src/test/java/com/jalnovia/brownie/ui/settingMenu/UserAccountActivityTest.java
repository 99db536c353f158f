package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garnelix.lip.standin.SignInServer;
import com.google.firebase.database.FirebaseDatabase;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.intro.LoginActivity;
import com.jalnovia.standin.cloud.CloudServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J38: the account screen from the menu's header follows a change of the account's name in the
 * cloud (which arrives on a worker thread); a new password set through the change-password screen
 * reaches the sign-in service, and the account screen hears of it; an account new to the cloud
 * shows the names given at sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    @Test
    public void accountDetailsAndNewPassword() {
        Host.signIn().getTitleBar().findViewById(R.id.left_resource).performClick();
        Host.await(SettingMenuActivity.class).findViewById(R.id.setting_menu_footer_layout).performClick();
        UserAccountActivity account = Host.await(UserAccountActivity.class);
        FirebaseDatabase.getInstance().getReferenceFromUrl(CloudServer.databaseUrl(Host.EMAIL) + "/cfg/app/user/first")
                .setValue("Alexandra");
        Host.idleUntil("the new name", () -> Host.text(account).contains("Alexandra Morgan | user@example.com"));

        // Opened the way the account screen opens it once the sign-in service has confirmed the user.
        account.startActivityForResult(ChangePasswordActivity.getStartIntent(account, false), 1001);
        ChangePasswordActivity change = Host.await(ChangePasswordActivity.class);
        ((TextView) change.findViewById(R.id.change_password_pwd)).setText(Host.PASSWORD);
        ((TextView) change.findViewById(R.id.change_password_new_pwd)).setText("new-password-1");
        ((TextView) change.findViewById(R.id.change_password_confirm_pwd)).setText("new-password-1");
        change.findViewById(R.id.change_password_confirm).performClick();
        Host.await(UserAccountActivity.class);
        assertEquals("new-password-1", SignInServer.getAccount(Host.EMAIL).getPassword());
        assertTrue(((TextView) account.findViewById(R.id.user_account_pwd)).getHint().toString().startsWith("\u2022\u2022"));

        // An account that signs in to the cloud for the first time has the names given at sign-up.
        SignInServer.addAccount("robin@example.com", "password-2", "Robin", "Hale", null);
        Activity login = Host.launch(LoginActivity.class, LoginActivity.getStartIntent(Host.app(), false, true));
        Host.idleUntil("the sign-in", () -> Host.settleAs("robin@example.com", "password-2") != null && login.isDestroyed());
        String details = Host.text(Host.launch(UserAccountActivity.class));
        assertTrue(details, details.contains("Robin Hale | robin@example.com"));
    }
}
