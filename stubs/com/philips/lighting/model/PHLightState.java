// Stand-in for the Hue SDK's PHLightState: only the members this app calls.
package com.philips.lighting.model;

/**
 * A number left at -55 is unset and is not sent.
 */
public class PHLightState {

  private Boolean on;
  private int hue = -55;
  private int brightness = -55;
  private int saturation = -55;
  private int transitionTime = -55;
  private int ct = -55;
  private float x = -55.0F;
  private float y = -55.0F;
  private PHLight.PHLightAlertMode alertMode;
  private PHLight.PHLightEffectMode effectMode;

  public Boolean isOn() {
    return on;
  }

  public int getHue() {
    return hue;
  }

  public int getBrightness() {
    return brightness;
  }

  public int getSaturation() {
    return saturation;
  }

  public int getTransitionTime() {
    return transitionTime;
  }

  public int getCt() {
    return ct;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public PHLight.PHLightAlertMode getAlertMode() {
    return alertMode;
  }

  public PHLight.PHLightEffectMode getEffectMode() {
    return effectMode;
  }
}
