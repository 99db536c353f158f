package com.jalnovia.brownie.ui.dashboard.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * The swipe-to-delete rule of the dashboard's edit list (J10, SimpleItemTouchHelperCallback) and
 * of the bridge list (J20, SettingBridgeItemTouchHelperCallback): a row does not swipe without the
 * long press that puts it in swipe mode (DashBoardEditFragmentTest takes the long-pressed swipe);
 * on the bridge list only while there is another bridge, and the swipe asks before deleting.
 */
public class SimpleItemTouchHelperCallbackTest extends SignedInBase {

    @Test
    @SuppressWarnings("unchecked")
    public void onlyALongPressedRowSwipesToDelete() {
        DashBoardActivity dashboard = Host.signIn();
        RecyclerView switches = dashboard.findViewById(R.id.dashboard_edit_recycler_view);
        Host.swipe(switches.getChildAt(0), 0.97f, -0.03f, false);
        assertEquals("", dialogText());
        assertEquals(2, switches.getAdapter().getItemCount());

        SettingMenuBridgeActivity bridges = Host.launch(SettingMenuBridgeActivity.class);
        RecyclerView rows = bridges.findViewById(R.id.setting_bridge_recycler_view);
        Host.swipe(rows.getChildAt(0), 0.97f, -0.03f, true);
        assertEquals(1, rows.getAdapter().getItemCount());
        Map<String, Object> attic = new HashMap<>((Map<String, Object>) tree("cfg/app/bridges/b0:00:00:00:00:01"));
        attic.put("name", "Attic Bridge");
        report("cfg/app/bridges/b0:00:00:00:00:03", attic);
        Host.idleUntil("the second bridge", () -> rows.getAdapter().getItemCount() == 2);
        String first = ((TextView) rows.getChildAt(0).findViewById(R.id.bridge_name)).getText().toString();
        Host.swipe(rows.getChildAt(0), 0.97f, -0.03f, true);
        assertTrue(dialogText(), dialogText().contains("Delete " + first + "?"));
        assertEquals(1, UIAdapter.getInstance().getUiBridges().size());
    }
}
