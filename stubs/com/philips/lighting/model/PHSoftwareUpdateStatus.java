// Stand-in for the Hue SDK's PHSoftwareUpdateStatus: only the members this app calls.
package com.philips.lighting.model;

public class PHSoftwareUpdateStatus {

  public enum PHStateType {
    NO_UPDATE
  }

  private PHStateType state;

  public PHStateType getState() {
    return state;
  }
}
