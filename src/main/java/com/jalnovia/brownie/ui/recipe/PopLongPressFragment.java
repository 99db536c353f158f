/*
 * Recipe screen for the controller's recipe stored under key "lp".
 */
package com.jalnovia.brownie.ui.recipe;

public class PopLongPressFragment extends RecipeFragment {
    @Override
    public String getRecipeCode() { return "lp"; }
 }
