// Stand-in for the Hue SDK's PHScene: only the members this app calls.
package com.philips.lighting.model;

public class PHScene {

  private String name;
  private String[] lightIdentifiers;
  private int transitionTime;

  public String getName() {
    return name;
  }

  public String[] getLightIdentifiers() {
    return lightIdentifiers;
  }

  public int getTransitionTime() {
    return transitionTime;
  }
}
