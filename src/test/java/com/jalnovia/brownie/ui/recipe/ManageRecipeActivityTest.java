/*
 * Starts from the dashboard's first switch, opens its recipe editor and turns off advanced mode on
 * the double-press page, which opens LearnMoreAboutRecipeActivity. After backing out, the double
 * press must be saved as a simple toggle while the single press stays unchanged. Then the title is
 * renamed through a long click and the Done action, and the device option opens
 * DeviceInfoActivity.
 */
package com.jalnovia.brownie.ui.recipe;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.discoveryDevice.DeviceInfoActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** J11: a switch's double press turned to simple mode, the switch renamed, devices added. */
public class ManageRecipeActivityTest extends SignedInBase {

    private static final String KITCHEN = "cfg/app/buttons/C0:00:00:00:00:02";

    @Test
    public void editsASwitchsPressAndRenamesIt() {
        RecyclerView list = Host.signIn().findViewById(R.id.dashboard_edit_recycler_view);
        Host.press(list.getChildAt(0), "sp");
        ManageRecipeActivity editor = Host.await(ManageRecipeActivity.class);
        // Captured before any edit, so the later comparison proves the single press was left as it
        // was.
        Object singlePress = tree(KITCHEN + "/recipes/sp");

        ViewPager pages = editor.findViewById(R.id.manage_recipe_viewpager);
        pages.setCurrentItem(1);
        Host.idle();
        // The view comes from the adapter's page 1, the double press, after the pager has idled on
        // it.
        View doublePress = ((PopRecipePagerAdapter) pages.getAdapter()).getItem(1).getView();
        ((SwitchCompat) doublePress.findViewById(R.id.switch_adv_mode)).setChecked(false);
        Host.await(LearnMoreAboutRecipeActivity.class).onBackPressed();
        Host.await(ManageRecipeActivity.class);
        Host.idleUntil("double press in simple mode", () -> Long.valueOf(0).equals(tree(KITCHEN + "/recipes/dp/type")));
        assertEquals("tog", ((Map<?, ?>) ((List<?>) tree(KITCHEN + "/recipes/dp/ins")).get(0)).get("op"));
        // the single press's toggle goes to the cloud whole, its off state too
        assertEquals(singlePress, tree(KITCHEN + "/recipes/sp"));

        TextView title = editor.findViewById(R.id.title_text);
        title.performLongClick();
        title.setText("kitchen \"2\"");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The name must come back upper-cased with its quotes kept, both in the cloud and in
        // UIAdapter's copy.
        Host.idleUntil("renamed", () -> "KITCHEN \"2\"".equals(tree(KITCHEN + "/name"))
                && "KITCHEN \"2\"".equals(UIAdapter.getInstance().getUiButton("C0:00:00:00:00:02").getName()));

        editor.findViewById(R.id.device_option).performClick();
        Host.await(DeviceInfoActivity.class);
    }
}
