/*
 * Host contract a recipe screen casts its context to, supplying the controller, theme, row colors
 * and instruction-view listener.
 */
package com.jalnovia.brownie.ui.recipe;

import com.jalnovia.brownie.ui.model.BrownieButton;

import logi.BrownieTheme;
import logi.InstructionView;

public interface IManageRecipe {

    InstructionView.IInstructionViewListener getInstructionViewListener();
    BrownieTheme.Theme getBrownieTheme();
    BrownieButton getController();
    int getControllerColor();
    int getInstructionFontColor();

}
