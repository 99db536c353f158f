/*
 * Abstract base for UI buttons. It holds the shared fields, and subclasses add keyed recipes plus
 * the copy, clone and extra-equality hooks. Equality runs in three stages: equals checks name,
 * specialEquals checks unitId, buttonId and skinId, and the subclass's childEquals decides last.
 * Subclasses have deepCopy for the base fields, and deepCopyRecipes and compareRecipes for recipe
 * maps.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.ButtonStatus;
import com.jalnovia.brownie.data.model.PopButton;

import java.util.HashMap;

public abstract class UIButton {

    protected String name;
    protected String buttonId;
    protected String unitId;
    protected String eco;
    protected ButtonStatus status;
    protected boolean isNew;
    protected int skinId;
    protected int disabled;

    public UIButton() {

    }

    @Override
    public String toString() {
        // Renders a fragment without enclosing braces, holding only the id and the name.
        return String.format("\"buttonId\": %s, \"buttonName\": %s", this.buttonId, this.name);
    }

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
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
    public boolean equals(Object other) {
        // A null or non-UIButton argument is unequal; two null names count as matching.
        if (other instanceof UIButton) {
            UIButton otherButton = (UIButton) other;
            if ((name == null && otherButton.getName() != null) ||
                    (name != null && otherButton.getName() == null)) {
                return false;
            }

            if (name != null && !name.equals(otherButton.getName())) {
                return false;
            }

            return specialEquals(otherButton);
        }

        return false;
    }

    /**
     * Public, so it can be called without the name check; eco, status, isNew and disabled take no
     * part in equality at any stage.
     */
    public boolean specialEquals(UIButton otherButton) {
        if ((this.unitId == null && otherButton.getUnitId() != null) ||
                (this.unitId != null && otherButton.getUnitId() == null)) {
            return false;
        }
        if (this.unitId != null && !this.unitId.equals(otherButton.getUnitId())) {
            return false;
        }

        if ((this.buttonId == null && otherButton.getButtonId() != null) ||
                (this.buttonId != null && otherButton.getButtonId() == null)) {
            return false;
        }
        if (this.buttonId != null && !this.buttonId.equals(otherButton.getButtonId())) {
            return false;
        }

        if (this.skinId != otherButton.getSkinId()) {
            return false;
        }

        return childEquals(otherButton);
    }

    /**
     * Receives the other button as Object and runs last, only after every base field has matched.
     */
    protected abstract boolean childEquals(Object other);

    public abstract UIRecipe getRecipe(String key);

    public abstract void setRecipe(String key, UIRecipe recipe);

    public abstract void copy(String buttonId, PopButton button);

    public abstract UIButton deepClone();

    /**
     * Two null maps are equal, and one null map is not. Otherwise the sizes must match, and every
     * key of one must exist in two with values that are both null or equal by UIRecipe.equals.
     * Example: {a:r1} vs {b:r1} fails on the missing key even though the sizes agree.
     */
    protected boolean compareRecipes(HashMap<String, UIRecipe> one, HashMap<String, UIRecipe> two) {
        if ((one == null && two != null) || (one != null && two == null)) {
            return false;

        } else if (one == null) {
            return true;
        }

        int sizeOne = one.size();
        int sizeTwo = two.size();

        if (sizeOne != sizeTwo) {
            return false;
        }

        for (String recipeKey : one.keySet()) {
            if (!two.containsKey(recipeKey)) {
                return false;
            }

            UIRecipe uiRecipeOne = one.get(recipeKey);
            UIRecipe uiRecipeTwo = two.get(recipeKey);

            if ((uiRecipeOne == null && uiRecipeTwo != null) ||
                    (uiRecipeOne != null && uiRecipeTwo == null)) {
                return false;
            }

            if (uiRecipeOne != null) {
                if (!uiRecipeOne.equals(uiRecipeTwo)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Copies the base fields into an instance the caller has already created; status is shared by
     * reference, and recipes are left to deepCopyRecipes.
     */
    protected void deepCopy(UIButton toCopy) {
        /* No need to clone Strings, primitives */
        toCopy.setButtonId(this.buttonId);

        toCopy.setNew(this.isNew);

        toCopy.setName(this.name);

        toCopy.setEco(this.eco);

        toCopy.setUnitId(this.unitId);

        toCopy.setSkinId(this.skinId);

        toCopy.setStatus(this.status);

        toCopy.setDisabled(this.disabled);
    }

    /**
     * Keys are reused and each recipe is replaced by its deepClone, so every value must be
     * non-null; a null map returns null rather than an empty one.
     */
    protected HashMap<String, UIRecipe> deepCopyRecipes(HashMap<String, UIRecipe> toCopy) {
        if (toCopy == null) {
            return null;
        }

        HashMap<String, UIRecipe> deepCopy = new HashMap<>(toCopy.size());
        for (String recipeKey : toCopy.keySet()) {
            deepCopy.put(recipeKey, toCopy.get(recipeKey).deepClone());
        }

        return deepCopy;
    }

    /**
     * Only the value 1 counts as disabled.
     */
    public boolean isDisabled() {
        return disabled == 1;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }
}
