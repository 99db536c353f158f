// Stand-in for the Hue SDK's PHSchedule: only the members this app calls.
package com.philips.lighting.model;

import java.util.Date;

public class PHSchedule {

  /**
   * Nothing in this stub sets these fields, so every getter returns null or 0; the SDK class has
   * setters that store values.
   */
  private String name;
  private String description;
  private PHLightState lightState;
  private String lightIdentifier;
  private String groupIdentifier;
  private String sceneIdentifier;
  private Date date;
  private Boolean localTime;
  private int randomTime;
  private int recurringDays;
  private int timer;
  private int recurringTimerInterval;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public PHLightState getLightState() {
    return lightState;
  }

  public String getLightIdentifier() {
    return lightIdentifier;
  }

  public String getGroupIdentifier() {
    return groupIdentifier;
  }

  public String getSceneIdentifier() {
    return sceneIdentifier;
  }

  public Date getDate() {
    return date;
  }

  public Boolean getLocalTime() {
    return localTime;
  }

  public int getRandomTime() {
    return randomTime;
  }

  public int getRecurringDays() {
    return recurringDays;
  }

  public int getTimer() {
    return timer;
  }

  public int getRecurringTimerInterval() {
    return recurringTimerInterval;
  }
}
