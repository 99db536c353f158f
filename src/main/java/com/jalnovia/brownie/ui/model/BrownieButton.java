/*
 * UI model of a button filled from a PopButton, adding a color, an integer disabled flag and a map
 * of UIRecipe keyed by string. copy converts each data Recipe into a UIRecipe under the same key.
 * childEquals compares the color and the recipe maps. deepClone copies the inherited fields
 * through deepCopy, then copies the color and a deep copy of the recipes.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.data.model.Recipe;

import java.util.HashMap;
import java.util.Set;

public class BrownieButton extends UIButton {



    private int color;

    /**
     * Raw flag from the data model; isDisabled treats only the value 1 as disabled.
     */
    private int disabled;

    /**
     * Null until setRecipes, setRecipe or copy assigns it; entries may hold null values.
     */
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


    @Override
    public UIRecipe getRecipe(String recipeKey) {
        // With no map yet, every lookup returns null.
        if (this.recipes != null) {
            return this.recipes.get(recipeKey);
        }
        return null;
    }

    @Override
    public void setRecipe(String recipeKey, UIRecipe recipe) {
        // Creates the map lazily on the first put.
        if (this.recipes == null) {
            this.recipes = new HashMap<>();
        }
        this.recipes.put(recipeKey, recipe);
    }

    @Override
    protected boolean childEquals(Object other) {
        // Only another BrownieButton can match, and it needs the same color and recipes that
        // compareRecipes accepts.
        if (other instanceof BrownieButton) {
            BrownieButton bb = (BrownieButton) other;
            if (this.color != bb.getColor()) {
                return false;
            }
            if (!compareRecipes(this.recipes, bb.getRecipes())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Copy data from PopButton to BrownieButton.
     *
     * @param buttonId id of the button.
     * @param btn      data source.
     */
    @Override
    public void copy(String buttonId, PopButton btn) {
        this.buttonId = buttonId;
        this.eco = btn.getEco();
        this.isNew = btn.isNew();
        this.unitId = btn.getInfo().getUnitId();
        this.name = btn.getName();
        this.skinId = btn.getInfo().getSkinId();
        this.color = btn.getInfo().getColor();
        this.disabled = btn.getDisabled();
        this.status = btn.getStatus();
        // When the source has no recipes, the existing map is left unchanged.
        HashMap<String, Recipe> dataRecipes = btn.getRecipes();
        if (dataRecipes != null) {
            this.recipes = new HashMap<>(dataRecipes.size());
            Set<String> keys = dataRecipes.keySet();
            for (String k : keys) {
                UIRecipe r = new UIRecipe();
                Recipe rec = dataRecipes.get(k);
                // Null recipes are kept as null entries, so the key set matches the source.
                if (rec == null) {
                    recipes.put(k, null);
                } else {
                    r.copy(rec);
                    recipes.put(k, r);
                }
            }
        }
    }


    @Override
    public boolean isDisabled() {
        // For example, 1 gives true, while 0 or 2 give false.
        return disabled == 1;
    }

    @Override
    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }


    @Override
    public UIButton deepClone() {
        BrownieButton copy = new BrownieButton();
        deepCopy(copy);
        copy.setColor(this.color);
        copy.setRecipes(deepCopyRecipes(this.recipes));
        return copy;
    }
}
