/*
 * Serialises light, group, bridge and schedule model objects into JSON request strings. Callers
 * get an instance only by presenting one of two accepted integer keys. Optional fields are left
 * out when null, empty, or equal to the -55 value the model getters are compared against.
 * lightStateForIdPacket is the common piece: it backs the light-state update and becomes the body
 * inside schedule commands.
 */
package com.philips.lighting.hue.sdk.clip;

import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLight.PHLightAlertMode;
import com.philips.lighting.model.PHLight.PHLightEffectMode;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHSchedule;
import com.philips.lighting.model.PHSoftwareUpdateStatus;
import com.philips.lighting.model.PHSoftwareUpdateStatus.PHStateType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHCLIPBuilder1_0 implements PHCLIPBuilder {

  // package keys accepted by getInstance
  public static final int LOCAL_KEY = 4626;
  public static final int PORTAL_KEY = 13364;

  /**
   * Any key other than the two constants yields null; each accepted call builds a new instance.
   */
  public static PHCLIPBuilder1_0 getInstance(int packageKey) {
    if (!(packageKey == LOCAL_KEY || packageKey == PORTAL_KEY)) {
      return null;
    } else {
      return new PHCLIPBuilder1_0();
    }
  }

  /**
   * Returns null only if lightStateForIdPacket does, which its shown body never does.
   */
  public String updateLightStateForIdPacket(PHLightState lightState) throws JSONException {
    JSONObject jsonObject = lightStateForIdPacket(lightState);

    String jsonString;
    if (jsonObject != null) {
      jsonString = jsonObject.toString();
    } else {
      jsonString = null;
    }

    return jsonString;
  }

  /**
   * lightIdentifiers must be non-null because its length is read. For example, name "A" and ids
   * {"1","2"} give {"name":"A","lights":["1","2"]}, and a null name drops the key through putOpt.
   */
  public String createGroupPacket(String name, String[] lightIdentifiers) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    JSONArray array = new JSONArray();
    for (int i = 0; i < lightIdentifiers.length; i++) {
      array.put(i, lightIdentifiers[i]);
    }

    jsonObject.putOpt("name", name);
    jsonObject.putOpt("lights", array);
    return jsonObject.toString();
  }

  public String createUpdateGroup(PHGroup group) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    // org.json put with a null value leaves the key out, so a nameless group sends only lights.
    jsonObject.put("name", group.getName());

    if (group.getLightIdentifiers() != null) {
      JSONArray array = new JSONArray();
      for (int i = 0; i < group.getLightIdentifiers().length; i++) {
        array.put(i, group.getLightIdentifiers()[i]);
      }
      jsonObject.putOpt("lights", array);
    }
    return jsonObject.toString();
  }

  public String createUpdateLightPacket(PHLight light) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.putOpt("name", light.getName());

    return jsonObject.toString();
  }

  /**
   * Text fields are omitted when null or empty, Boolean flags when null, and the port when it
   * equals -55.
   */
  public String createUpdateBridge(PHBridgeConfiguration config) throws JSONException {
    JSONObject jsonObject = new JSONObject();

    if (config.getName() != null && config.getName().length() > 0) {
      jsonObject.putOpt("name", config.getName());
    }
    if (config.getTime() != null && config.getTime().length() > 0) {
      jsonObject.putOpt("UTC", config.getTime());
    }
    if (config.getProxy() != null && config.getProxy().length() > 0) {
      jsonObject.putOpt("proxyaddress", config.getProxy());
    }
    if (config.getProxyPort() != -55) {
      jsonObject.putOpt("proxyport", config.getProxyPort());
    }
    if (config.getDhcpEnabled() != null) {
      jsonObject.putOpt("dhcp", config.getDhcpEnabled());
    }
    if (config.getIpAddress() != null && config.getIpAddress().length() > 0) {
      jsonObject.putOpt("ipaddress", config.getIpAddress());
    }
    if (config.getNetmask() != null && config.getNetmask().length() > 0) {
      jsonObject.putOpt("netmask", config.getNetmask());
    }
    if (config.getGateway() != null && config.getGateway().length() > 0) {
      jsonObject.putOpt("gateway", config.getGateway());
    }
    if (config.getPortalServicesEnabled() != null) {
      jsonObject.putOpt("portalservices", config.getPortalServicesEnabled());
    }
    // NO_UPDATE becomes notify false, and any other state becomes updatestate with the enum
    // ordinal, so reordering PHStateType changes the number sent. A null state still adds an empty
    // swupdate object.
    if (config.getSoftwareStatus() != null) {
      PHSoftwareUpdateStatus status = config.getSoftwareStatus();
      JSONObject update = new JSONObject();
      PHStateType state = status.getState();
      if (state != null) {
        if (state == PHStateType.NO_UPDATE) {
          update.putOpt("notify", false);
        } else {
          update.putOpt("updatestate", state.ordinal());
        }
      }
      jsonObject.putOpt("swupdate", update);
    }

    return jsonObject.toString();
  }

  /**
   * Delegates with "UTC" as the zone.
   */
  public String createSchedulePacket(PHSchedule schedule, String address, String method)
      throws JSONException {
    return createSchedulePacket(schedule, address, method, "UTC");
  }

  /**
   * Produces {name, description, command:{address, method, body}, time}, where each part is
   * optional except command, which is always present even if empty.
   */
  public String createSchedulePacket(PHSchedule schedule, String address, String method, String timezone)
      throws JSONException {

    JSONObject packet = new JSONObject();

    if (address != null) {
      packet.putOpt("address", address);
    }

    if (method != null) {
      packet.putOpt("method", method);
    }
    if (schedule.getLightState() != null) {
      packet.putOpt("body", lightStateForIdPacket(schedule.getLightState()));
    }

    JSONObject aJSONObject = new JSONObject();

    if (schedule.getName() != null) {
      aJSONObject.putOpt("name", schedule.getName());
    }

    if (schedule.getDescription() != null && schedule.getDescription().length() != 0) {
      aJSONObject.putOpt("description", schedule.getDescription());
    }

    aJSONObject.putOpt("command", packet);

    Date date = schedule.getDate();

    if (date != null) {
      // The pattern carries no zone suffix, so the zone only shifts the printed clock time. A null
      // or empty timezone falls back to UTC, and TimeZone.getTimeZone maps an unknown id to GMT.
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("nl_NL"));

      String receivedTimezone;
      if (timezone != null && timezone.length() != 0) {
        receivedTimezone = timezone;
      } else {
        receivedTimezone = "UTC";
      }

      df.setTimeZone(TimeZone.getTimeZone(receivedTimezone));
      String dateFormatted = df.format(date);
      aJSONObject.putOpt("time", dateFormatted);
    }

    return aJSONObject.toString();
  }

  public String createActivateScenePacket(String lightIdentifiers) throws JSONException {
    return null;
  }

  public String createScenePacket(String name, String[] lightIdentifiers) throws JSONException {
    return null;
  }

  public String createFindLightSerialsPacket(final List<String> serials) throws JSONException {
    return null;
  }

  public String updateSchedulePacket(PHSchedule schedule, String address, String method)
      throws JSONException {
    return null;
  }

  public String updateSchedulePacket(PHSchedule schedule, String address, String method, String timezone)
      throws JSONException {
    return null;
  }

  /**
   * Integer fields equal to -55 are skipped, and on is skipped when null, so only the fields
   * actually set reach the packet.
   */
  public JSONObject lightStateForIdPacket(PHLightState lightState) throws JSONException {

    JSONObject jsonObject = new JSONObject();

    if (lightState.getHue() != -55) {
      jsonObject.putOpt("hue", lightState.getHue());
    }
    if (lightState.isOn() != null) {
      jsonObject.putOpt("on", lightState.isOn());
    }
    if (lightState.getBrightness() != -55) {
      jsonObject.putOpt("bri", lightState.getBrightness());
    }
    if (lightState.getSaturation() != -55) {
      jsonObject.putOpt("sat", lightState.getSaturation());
    }
    if (lightState.getTransitionTime() != -55) {
      jsonObject.putOpt("transitiontime", lightState.getTransitionTime());
    }
    if (lightState.getCt() != -55) {
      jsonObject.putOpt("ct", lightState.getCt());
    }
    // xy is written only when both coordinates are set, never just one.
    if (lightState.getX() != -55.0F
        && lightState.getY() != -55.0F) {
      JSONArray xyArray = new JSONArray();
      // Formatting with Locale.ENGLISH forces a '.' decimal separator so the text parses as JSON.
      // The round trip yields numbers rounded to four places, for example 0.312345 becomes 0.3123.
      JSONObject xObj = new JSONObject(String.format(Locale.ENGLISH, "{\"tempX\": %.4f}", lightState.getX()));
      JSONObject yObj = new JSONObject(String.format(Locale.ENGLISH, "{\"tempY\": %.4f}", lightState.getY()));
      xyArray.put(xObj.get("tempX"));
      xyArray.put(yObj.get("tempY"));
      jsonObject.putOpt("xy", xyArray);
    }

    // Alert modes other than the three mapped here add no alert key.
    if (lightState.getAlertMode() != null) {
      String alert = null;
      if (lightState.getAlertMode() == PHLightAlertMode.ALERT_NONE) {
        alert = "none";
      } else if (lightState.getAlertMode() == PHLightAlertMode.ALERT_LSELECT) {
        alert = "lselect";
      } else if (lightState.getAlertMode() == PHLightAlertMode.ALERT_SELECT) {
        alert = "select";
      }

      if (alert != null) {
        jsonObject.putOpt("alert", alert);
      }
    }

    // Only colorloop and none are mapped; any other effect mode is omitted.
    if (lightState.getEffectMode() != null) {
      String effect = null;
      if (lightState.getEffectMode() == PHLightEffectMode.EFFECT_COLORLOOP) {
        effect = "colorloop";
      } else if (lightState.getEffectMode() == PHLightEffectMode.EFFECT_NONE) {
        effect = "none";
      }

      if (effect != null) {
        jsonObject.putOpt("effect", effect);
      }
    }

    return jsonObject;
  }
}
