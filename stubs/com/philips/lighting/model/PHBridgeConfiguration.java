// Stand-in for the Hue SDK's PHBridgeConfiguration: only the members this app calls.
package com.philips.lighting.model;

/**
 * Null strings and Booleans, and a proxy port of -55, are unset and are not sent.
 */
public class PHBridgeConfiguration {

  private String name;
  private String time;
  private String timeZone;
  private String localTime;
  private String proxy;
  private int proxyPort = -55;
  private Boolean dhcpEnabled;
  private String ipAddress;
  private String netmask;
  private String gateway;
  private Boolean portalServicesEnabled;
  private PHSoftwareUpdateStatus softwareStatus;

  public String getName() {
    return name;
  }

  public String getTime() {
    return time;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public String getLocalTime() {
    return localTime;
  }

  public String getProxy() {
    return proxy;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public Boolean getDhcpEnabled() {
    return dhcpEnabled;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getNetmask() {
    return netmask;
  }

  public String getGateway() {
    return gateway;
  }

  public Boolean getPortalServicesEnabled() {
    return portalServicesEnabled;
  }

  public PHSoftwareUpdateStatus getSoftwareStatus() {
    return softwareStatus;
  }
}
