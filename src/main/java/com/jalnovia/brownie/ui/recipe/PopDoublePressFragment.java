/*
 * Recipe screen for the controller's recipe stored under key "dp".
 */
package com.jalnovia.brownie.ui.recipe;

public class PopDoublePressFragment extends RecipeFragment {
    @Override
    public String getRecipeCode() { return "dp"; }
 }
