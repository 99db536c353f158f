/*
 * Drives the bridge list end to end: the first row's name is long-pressed, edited and committed
 * with the done action, and the test waits until the cloud tree holds it. A lock value then
 * reported for the same bridge must show the row's lock icon. Tapping the row's Wi-Fi icon must
 * then raise a dialog that names the renamed bridge as locked.
 */
package com.jalnovia.brownie.ui.settingMenu.SettingBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;

import org.junit.Test;

/** J20: the bridge list renames a bridge through the cloud and follows the bridge's lock. */
public class SettingMenuBridgeActivityTest extends SignedInBase {

    /**
     * Prefix of the seeded bridge's node in the account tree; the name and disabled values are
     * read or written under it.
     */
    private static final String BRIDGE = "cfg/app/bridges/b0:00:00:00:00:01/";

    @Test
    public void renameThenLockFromTheCloud() {
        signIn();
        SettingMenuBridgeActivity list = Host.launch(SettingMenuBridgeActivity.class);
        RecyclerView rows = list.findViewById(R.id.setting_bridge_recycler_view);
        EditText name = rows.getChildAt(0).findViewById(R.id.bridge_name);
        assertEquals("Home Bridge", name.getText().toString());

        name.performLongClick();
        Host.idle();
        name.setText("Attic Bridge");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleUntil("the new name in the cloud", () -> "Attic Bridge".equals(tree(BRIDGE + "name")));

        report(BRIDGE + "disabled", 1);
        Host.idleUntil("the lock on the list", () ->
                rows.getChildAt(0).findViewById(R.id.locked_icon_layout).getVisibility() == View.VISIBLE);
        rows.getChildAt(0).findViewById(R.id.change_wifi_icon_layout).performClick();
        Host.idle();
        assertTrue(dialogText(), dialogText().contains("Attic Bridge is locked."));
    }
}
