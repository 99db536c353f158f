// Stand-in for the Hue SDK's PHGroup: only the members this app calls.
package com.philips.lighting.model;

public class PHGroup {

  private String name;
  private String[] lightIdentifiers;

  public String getName() {
    return name;
  }

  public String[] getLightIdentifiers() {
    return lightIdentifiers;
  }
}
