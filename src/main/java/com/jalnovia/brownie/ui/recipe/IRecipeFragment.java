/*
 * Operations a host uses to reach a recipe screen: readiness check, list refresh, list view and
 * adapter access, and the edited recipe with its key.
 */
package com.jalnovia.brownie.ui.recipe;

import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIRecipe;

import logi.AnimatedListView;

public interface IRecipeFragment {

    boolean isInitialized();
    void onConfigChanged();
    AnimatedListView<UIInstruction> getInstructionListView();
    InstructionAdapter getInstructionAdapter();
    Boolean hasRecipe();
    UIRecipe getRecipe();
    String getRecipeCode();
}
