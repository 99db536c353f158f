// Stand-in for the Hue SDK's PHLight: only the members this app calls.
package com.philips.lighting.model;

public class PHLight {

  public enum PHLightAlertMode {
    ALERT_NONE,
    ALERT_SELECT,
    ALERT_LSELECT
  }

  public enum PHLightEffectMode {
    EFFECT_NONE,
    EFFECT_COLORLOOP
  }

  private String name;

  public String getName() {
    return name;
  }
}
