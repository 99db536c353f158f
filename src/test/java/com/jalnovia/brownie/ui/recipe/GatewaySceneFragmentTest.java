/*
 * Opens the recipe editor for a switch's single press, whose first instruction holds the favourite
 * fav-1, shows the Kitchen speaker's favourites and chooses none. Choosing none must send a
 * set-state event turning the speaker group on at once. Saving must clear the favourite in the
 * cloud while keeping volume 30, and the editor returns to its list.
 */
package com.jalnovia.brownie.ui.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;

import org.junit.Test;

import java.util.Map;

/**
 * J13: the media picker of a switch's single press shows the speaker's favourites; choosing none
 * plays on the speaker at once, and the saved recipe reaches the cloud and comes back.
 */
public class GatewaySceneFragmentTest extends SignedInBase {

    /**
     * Path to the state of the single press's first instruction in the cloud tree.
     */
    private static final String SINGLE = "cfg/app/buttons/C0:00:00:00:00:02/recipes/sp/ins/0/st";

    @Test
    public void noFavouritePlayedThenSaved() {
        signIn();
        ManageRecipeActivity recipe = Host.launch(ManageRecipeActivity.class,
                ManageRecipeActivity.getStartIntent(Host.app(), 0, "C0:00:00:00:00:02"));
        assertEquals("fav-1", tree(SINGLE + "/scn"));
        tap(recipe.findViewById(R.id.manage_recipe_instructions_list), "Kitchen");
        // Each poll moves the clock 100 ms so the favourites can load and appear.
        Host.idleUntil("the favourites", () -> {
            Host.pass(100);
            return Host.text(recipe).contains("Morning Radio");
        });

        tap(recipe, recipe.getString(R.string.sonos_view_none));
        Host.idleUntil("the speaker played", () -> "set-state".equals(tree("cfg/app/lastEvent/ev")));
        assertEquals(Map.of("on", 1L), tree("cfg/app/lastEvent/state"));
        assertEquals(1L, tree("cfg/app/lastEvent/group/sonos_static_udn/RINCON_000E58A0B1C201400"));

        Host.press(recipe.findViewById(R.id.right_resource_layout), "sp");
        Host.idleUntil("the recipe saved", () -> tree(SINGLE + "/scn") == null);
        assertEquals(30L, tree(SINGLE + "/vol"));
        Host.idleUntil("the list back", () -> {
            Host.pass(100);
            return !Host.text(recipe).contains("Morning Radio");
        });
        assertTrue(Host.text(recipe), Host.text(recipe).contains("KITCHEN SWITCH"));
    }
}
