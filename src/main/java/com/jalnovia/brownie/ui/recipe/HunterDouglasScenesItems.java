/*
 * Holds one entry for a scene list, either a group name or a UIScene; each constructor fills one
 * field and leaves the other null.
 */
package com.jalnovia.brownie.ui.recipe;

import com.jalnovia.brownie.ui.model.UIScene;

public class HunterDouglasScenesItems {

    public UIScene scene;
    public String groupName;

    public HunterDouglasScenesItems(String groupName) {
        super();
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public HunterDouglasScenesItems(UIScene scene) {
        super();
        this.scene = scene;
    }

    public UIScene getUIScene() {
        return scene;
    }
}
