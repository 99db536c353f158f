package com.jalnovia.brownie.ui.discoveryDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.standin.lan.FritzBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import logi.BrownieProgress;

/**
 * J29: FRITZ!Box chosen from the manual list asks for the box password; a wrong one is refused
 * and marked, the right one lists the smart plugs and saves them to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class FritzBoxLoginActivityTest {

    @BeforeClass
    public static void standInsUp() throws Exception {
        LanHost.up();
        FritzBox box = new FritzBox("", "geheim42").start();
        box.plugs.put("08761 0000434", "Coffee Machine");
        box.plugs.put("08761 0000435", "Desk Lamp Plug");
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneSavesThePlugs() {
        LanHost.signIn();
        AddManualDeviceActivity add = LanHost.open(AddManualDeviceActivity.class, AddManualDeviceActivity.getStartIntent(Host.app(), false));
        // the login screen sets its layout again on every frame: frames come one at a time as the
        // clock moves (see frame()), as a display's do, not all at once while the host idles
        ShadowChoreographer.setPaused(true);
        LanHost.click(add, "FRITZ!Box");
        FritzBoxLoginActivity login = Host.await(FritzBoxLoginActivity.class);

        // the keyboard's Done with no password typed starts no login
        ((EditText) login.findViewById(R.id.fritzbox_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof BrownieProgress && ShadowDialog.getLatestDialog().isShowing());

        String used = ReflectionHelpers.getField(login, "challenge");
        submit(login, "wrong");
        // the screen asks the box for a fresh challenge in the background, for the next attempt
        LanHost.await("the refusal", 20, () -> frame() && passwordColour(login) == ContextCompat.getColor(login, R.color.brightRed)
                && !used.equals(ReflectionHelpers.getField(login, "challenge")));
        assertTrue(LanHost.tree("cfg/app/gateways/fb_static_udn") == null);

        submit(login, "geheim42");
        LanHost.await("the plugs saved", 20, () -> frame() && LanHost.tree("cfg/app/gateways/fb_static_udn") != null);

        Map<?, ?> plugs = (Map<?, ?>) ((Map<?, ?>) LanHost.tree("cfg/app/gateways/fb_static_udn")).get("ingredients");
        assertEquals(2, plugs.size());
        assertTrue(plugs.toString(), plugs.toString().contains("name=Coffee Machine"));
        LanHost.await("the screens closed", 20, () -> frame() && login.isDestroyed() && add.isDestroyed());
    }

    /** One display frame passes. */
    private static boolean frame() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        return true;
    }

    private static void submit(FritzBoxLoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.fritzbox_password)).setText(password);
        login.findViewById(R.id.fritzbox_login).performClick();
        Host.idle();
    }

    private static int passwordColour(FritzBoxLoginActivity login) {
        return ((EditText) login.findViewById(R.id.fritzbox_password)).getCurrentTextColor();
    }
}
