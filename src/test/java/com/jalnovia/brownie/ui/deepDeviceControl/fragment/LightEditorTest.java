package com.jalnovia.brownie.ui.deepDeviceControl.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.recipe.ManageRecipeActivity;

import org.junit.Test;

/**
 * J12: in the light editor of a switch's double press the lamp's settings are copied, a scene of
 * its gateway is previewed on the lamps and imported, then the copy is pasted back. The preview
 * and each saved recipe reach the cloud and come back into the list.
 */
public class LightEditorTest extends SignedInBase {

    private static final String RECIPES = "cfg/app/buttons/C0:00:00:00:00:01/recipes/";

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
        recipe.findViewById(R.id.right_resource_layout).performClick();
        Host.idleUntil("the pasted settings saved", () -> Long.valueOf(127).equals(tree(RECIPES + "dp/ins/0/st/bt")));
        assertEquals(500L, tree(RECIPES + "dp/ins/0/st/hue"));
        assertTrue(Host.text(recipe), Host.text(recipe).contains("LIVING ROOM SWITCH"));
    }
}
