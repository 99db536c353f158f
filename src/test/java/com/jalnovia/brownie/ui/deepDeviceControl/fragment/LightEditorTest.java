package com.jalnovia.brownie.ui.deepDeviceControl.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.recipe.ManageRecipeActivity;

import org.junit.Test;

/**
 * J12: in the light editor of a switch's double press the lamp's settings are copied, a scene of
 * its gateway is previewed on the lamps and imported, then the copy is pasted back; then the
 * temperature, colour and brightness are set by touch. The previews and each saved recipe reach
 * the cloud and come back into the list.
 */
public class LightEditorTest extends SignedInBase {

    private static final String RECIPES = "cfg/app/buttons/C0:00:00:00:00:01/recipes/";
    private static final String STATE = "cfg/app/lastEvent/state/";

    @Test
    public void copyImportSceneThenPasteBack() {
        signIn();
        ManageRecipeActivity recipe = Host.launch(ManageRecipeActivity.class,
                ManageRecipeActivity.getStartIntent(Host.app(), 1, "C0:00:00:00:00:01"));
        ViewPager pages = recipe.findViewById(R.id.manage_recipe_viewpager);
        pages.setCurrentItem(1, false);
        Host.idle();

        tap(recipe, "Sofa Lamp");
        tap(recipe, "Copy settings");
        tap(recipe, "Import scenes");
        tap(recipe, "Relax");
        Host.idleUntil("the scene previewed", () -> Long.valueOf(144).equals(tree("cfg/app/lastEvent/group/hue-001/hue1/bt")));
        tap(recipe, recipe.getString(R.string.layout_import));
        Host.idleUntil("the scene saved", () -> Long.valueOf(100).equals(tree(RECIPES + "dp/ins/1/st/bt")));
        assertEquals(144L, tree(RECIPES + "dp/ins/0/st/bt"));
        Host.idleUntil("the scene's second lamp listed", () -> Host.text(recipe).contains("Desk Lamp"));

        tap(recipe, "Sofa Lamp");
        tap(recipe, "Paste settings");
        Host.press(recipe.findViewById(R.id.right_resource_layout), "sp");
        Host.idleUntil("the pasted settings saved", () -> Long.valueOf(127).equals(tree(RECIPES + "dp/ins/0/st/bt")));
        assertEquals(500L, tree(RECIPES + "dp/ins/0/st/hue"));
        assertTrue(Host.text(recipe), Host.text(recipe).contains("LIVING ROOM SWITCH"));

        // A finger on the middle of the temperature bar, then on the colour palette, then
        // dragging the brightness slider to three quarters: each previews its own value (38941 is
        // the hue of the palette's blue, #1E5AA8, on 0..65535).
        tap(recipe, "Sofa Lamp");
        Host.press(recipe.findViewById(R.id.light_ddc_temperature_palette), "sp");
        Host.idleUntil("a middle temperature previewed", () -> tree(STATE + "ct") instanceof Long
                && Math.abs((Long) tree(STATE + "ct") - 326) <= 2);
        Host.press(recipe.findViewById(R.id.light_ddc_color_palette), "sp");
        Host.idleUntil("the palette's blue previewed", () -> Long.valueOf(38941).equals(tree(STATE + "hue"))
                && tree(STATE + "ct") == null);
        View slider = recipe.findViewById(R.id.light_ddc_brightness_slider);
        Host.swipe(slider, 0.5f, 0.75f, false);
        Host.idleUntil("three quarters brightness previewed", () -> Long.valueOf(191).equals(tree(STATE + "bt")));
        Host.press(recipe.findViewById(R.id.right_resource_layout), "sp");
        Host.idleUntil("the touched settings saved", () -> Long.valueOf(191).equals(tree(RECIPES + "dp/ins/0/st/bt")));
        assertEquals(38941L, tree(RECIPES + "dp/ins/0/st/hue"));
    }
}
