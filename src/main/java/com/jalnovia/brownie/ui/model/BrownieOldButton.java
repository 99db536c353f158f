/*
 * UI model of an older button shape filled from an OldPopButton. copy takes the id, unit, name,
 * skin, color, key and status. Recipes are reachable only through the getter and setter, because
 * copy leaves them unset.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.OldPopButton;

import java.util.HashMap;

public class BrownieOldButton extends UIOldButton {

    private int color;

    private HashMap<String, UIRecipe> recipes;

    public HashMap<String, UIRecipe> getRecipes() {
        return recipes;
    }

    public void setRecipes(HashMap<String, UIRecipe> recipes) {
        this.recipes = recipes;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }


    /**
     * Copy data from OldPopButton to BrownieOldButton.
     *
     * @param buttonId id of the button.
     * @param btn      data source.
     */
    @Override
    public void copy(String buttonId, OldPopButton btn) {
        this.buttonId = buttonId;
        this.unitId = btn.getInfo().getUnitId();
        this.name = btn.getName();
        this.skinId = btn.getInfo().getSkinId();
        // The color comes from the nested info object, as it does for BrownieButton.
        this.color = btn.getInfo().getColor();
        this.key = btn.getKey();
        this.status = btn.getStatus();
    }



    @Override
    public UIRecipe getRecipe(String recipeKey) {
        return null;
    }

    @Override
    protected boolean childEquals(Object other) {
        return false;
    }

    @Override
    public UIOldButton deepClone() {
        return null;
    }
}
