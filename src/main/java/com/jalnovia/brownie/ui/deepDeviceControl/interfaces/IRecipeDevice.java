/*
 * Contract a recipe device fragment meets so the host can give it an instruction, refresh it and
 * ask whether it may close.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.interfaces;

import com.jalnovia.brownie.ui.model.UIInstruction;

public interface IRecipeDevice {

    void updateInstructions();

    boolean canClose();

    void setInstructions(int i, int currentStepNumber, UIInstruction uiInstruction);
}
