/*
 * Opens the kitchen switch's recipe editor, picks the double-press page through its indicator and
 * turns off advanced mode there. After the learn-more screen is backed out of, the double press
 * must be type 0 with a toggle whose state has no skp key. The single press must keep type 0, a
 * toggle and volume 30.
 */
package com.jalnovia.brownie.ui.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * Each press keeps its own recipe: on the double-press page, leaving advanced mode turns its
 * media "set" into a toggle without the skip, and the single press stays as it was.
 */
public class ManageRecipePressesTest extends SignedInBase {

    private static final String KITCHEN = "cfg/app/buttons/C0:00:00:00:00:02/recipes/";

    /**
     * Returns the first instruction of the given press from the cloud tree; KITCHEN already ends
     * with a slash, so press is just sp or dp.
     */
    private static Map<?, ?> first(String press) {
        return (Map<?, ?>) ((List<?>) tree(KITCHEN + press + "/ins")).get(0);
    }

    @Test
    public void leavingAdvancedModeSavesOnlyThatPress() {
        RecyclerView list = Host.signIn().findViewById(R.id.dashboard_edit_recycler_view);
        Host.press(list.getChildAt(0), "sp");
        ManageRecipeActivity editor = Host.await(ManageRecipeActivity.class);
        editor.findViewById(R.id.manage_recipe_indicator_dp_layout).performClick();
        Host.idle();

        ViewPager pages = editor.findViewById(R.id.manage_recipe_viewpager);
        SwitchCompat advanced = ((PopRecipePagerAdapter) pages.getAdapter()).getItem(1).getView()
                .findViewById(R.id.switch_adv_mode);
        advanced.setChecked(false);
        Host.await(LearnMoreAboutRecipeActivity.class).onBackPressed();
        Host.await(ManageRecipeActivity.class);
        Host.idleUntil("double press saved as a toggle", () -> Long.valueOf(0).equals(tree(KITCHEN + "dp/type")));
        assertEquals("tog", first("dp").get("op"));
        // The failure message prints the whole instruction when the key is present.
        assertFalse(String.valueOf(first("dp")), ((Map<?, ?>) first("dp").get("st")).containsKey("skp"));
        assertEquals(Long.valueOf(0), tree(KITCHEN + "sp/type"));
        assertEquals("tog", first("sp").get("op"));
        assertEquals(Long.valueOf(30), ((Map<?, ?>) first("sp").get("st")).get("vol"));
    }
}
