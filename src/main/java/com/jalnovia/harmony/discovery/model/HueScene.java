/*
 * A scene typed "scene"; the bridge fills in its other fields while reading scenes.
 */
package com.jalnovia.harmony.discovery.model;

public class HueScene extends AbstractScene {

    public HueScene() {
        super();
        this.type = "scene";
    }

}
