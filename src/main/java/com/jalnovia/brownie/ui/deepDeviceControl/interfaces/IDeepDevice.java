/*
 * Callbacks the host activity gives deep device control fragments: going back, opening the scenes
 * screen, title and theme access, the instruction list and importing a chosen scene.
 */
package com.jalnovia.brownie.ui.deepDeviceControl.interfaces;

import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIScene;

import logi.AnimatedListView;
import logi.BrownieTheme;

public interface IDeepDevice {

    void onBackPressed();

    void showEnableNotificationDialog();

    int getInstructionPosY();

    AnimatedListView<UIInstruction> getAnimatedListView();

    void onRecipeChanged();

    void updateTitleBar(String msg);

    BrownieTheme.Theme getBrownieTheme();

    void onNavigateToScenesFragment(int adapterRootPosition, UIInstruction uiInstruction);

    void importScene(UIScene uiScene);
}
