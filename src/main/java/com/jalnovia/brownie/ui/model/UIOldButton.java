/*
 * Base for UI buttons that holds identity fields, a skin, a status and a disabled flag, and gives
 * subclasses shared helpers for equality, cloning and recipe maps keyed by state. equals checks
 * name, then specialEquals checks unit id, button id and skin id, and the subclass's childEquals
 * has the last word. Subclasses implement deepClone, copy and getRecipe, and deepCopy and
 * deepCopyRecipes copy the common fields and the recipe maps.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.ButtonStatus;
import com.jalnovia.brownie.data.model.OldPopButton;

import java.util.HashMap;
import java.util.Iterator;

public abstract class UIOldButton {
    /**
     * Stored as an int; only the value 1 counts as disabled.
     */
    protected int disabled;
    protected String buttonId;
    protected String name;
    protected String key;
    protected String unitId;
    protected String eco;
    protected int skinId;
    protected ButtonStatus status;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    @Override
    public String toString() {
        return String.format("\"buttonId\": %s, \"buttonName\": %s", buttonId, name);
    }

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEco() {
        return eco;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public int getSkinId() {
        return skinId;
    }

    public void setSkinId(int skinId) {
        this.skinId = skinId;
    }

    public ButtonStatus getStatus() {
        return status;
    }

    public void setStatus(ButtonStatus status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        // name must be null on both sides or equal. key, eco, status and disabled take no part in
        // the comparison.
        if (obj instanceof UIOldButton) {
            UIOldButton button = (UIOldButton) obj;
            if (name == null &&  button.getName() != null ||
                    name != null && button.getName() == null) {
                return false;
            } else if (name != null && ! name.equals(button.getName())) {
                return false;
            } else {
                return specialEquals(button);
            }
        } else {
            return false;
        }
    }

    /**
     * Null on both sides counts as equal for unitId and buttonId; any mismatch returns false
     * before childEquals runs.
     */
    public boolean specialEquals(UIOldButton button) {
        if ((unitId == null && button.getUnitId() != null) ||
                (unitId != null && button.getUnitId() == null)) {
            return false;
        }
        if (unitId != null && !unitId.equals(button.getUnitId())) {
            return false;
        }
        if ((buttonId == null && button.getButtonId() != null) ||
                (buttonId != null && button.getButtonId() == null)) {
            return false;
        }
        if (buttonId != null && !buttonId.equals(button.getButtonId())) {
            return false;
        }
        if (skinId != button.getSkinId()) {
            return false;
        }

        return childEquals(button);
    }

    protected abstract boolean childEquals(Object obj);
    public abstract UIRecipe getRecipe(String state);

    /**
     * Two null maps are equal. Otherwise both need the same size and every key of recipes1 present
     * in recipes2, which together mean the same key set, and each pair of recipes must be null on
     * both sides or equal by UIRecipe.equals.
     */
    protected boolean compareRecipes(HashMap<String, UIRecipe> recipes1, HashMap<String, UIRecipe> recipes2) {
        if ((recipes1 == null && recipes2 != null) ||
                (recipes1 != null && recipes2 == null)) {
            return false;
        }

        if (recipes1 == null) {
            return true;
        }

        if (recipes1.size() != recipes2.size()) {
            return false;
        }
        Iterator<String> iterator = recipes1.keySet().iterator();
        while (iterator.hasNext()) {
            String st = iterator.next();
            if (!recipes2.containsKey(st)) {
                return false;
            }

            UIRecipe recipe1 = recipes1.get(st);
            UIRecipe recipe2 = recipes2.get(st);

            if ((recipe1 == null && recipe2 != null) ||
                    (recipe1 != null && recipe2 == null)) {
                return false;
            }

            if (recipe1 != null && !recipe1.equals(recipe2)) {
                return false;
            }
        }

        return true;
    }

    public abstract UIOldButton deepClone();
    /**
     * Copies the common fields only; recipes are left to the subclass.
     */
    protected void deepCopy(UIOldButton button) {
        button.setButtonId(buttonId);
        button.setName(name);
        button.setUnitId(unitId);
        button.setSkinId(skinId);
        button.setStatus(status);
        button.setKey(key);
    }
    /**
     * Each recipe is cloned through UIRecipe.deepClone, so the new map shares no recipe objects.
     * That call also sets the ignore flag on the source recipes' instructions.
     */
    protected HashMap<String, UIRecipe> deepCopyRecipes(HashMap<String, UIRecipe> recipes) {
        if (recipes == null) {
            return null;
        }

        HashMap<String, UIRecipe> newRecipes = new HashMap<String, UIRecipe>(recipes.size());
        Iterator<String> iterator = recipes.keySet().iterator();
        while(iterator.hasNext()) {
            String st = iterator.next();
            UIRecipe oldRecipe = recipes.get(st);
            newRecipes.put(st, oldRecipe.deepClone());
        }

        return newRecipes;
    }

    public abstract void copy(String unitId, OldPopButton button);

    /**
     * Example: 1 gives true; 0, 2 or -1 give false.
     */
    public boolean isDisabled() {
        return disabled == 1;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }
}
