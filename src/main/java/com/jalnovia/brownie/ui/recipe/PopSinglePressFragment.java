/*
 * Recipe screen for the controller's recipe stored under key "sp".
 */
package com.jalnovia.brownie.ui.recipe;

public class PopSinglePressFragment extends RecipeFragment {
    @Override
    public String getRecipeCode() { return "sp"; }
 }
