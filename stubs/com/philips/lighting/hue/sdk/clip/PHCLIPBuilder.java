// Stand-in for the Hue SDK's PHCLIPBuilder: the request packets that PHCLIPBuilder1_0 builds.
package com.philips.lighting.hue.sdk.clip;

import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHSchedule;

import java.util.List;

import org.json.JSONException;

public interface PHCLIPBuilder {

  String updateLightStateForIdPacket(PHLightState lightState) throws JSONException;

  String createGroupPacket(String name, String[] lightIdentifiers) throws JSONException;

  String createUpdateGroup(PHGroup group) throws JSONException;

  String createUpdateLightPacket(PHLight light) throws JSONException;

  String createUpdateBridge(PHBridgeConfiguration config) throws JSONException;

  String createSchedulePacket(PHSchedule schedule, String address, String method)
      throws JSONException;

  String createSchedulePacket(PHSchedule schedule, String address, String method, String timezone)
      throws JSONException;

  String updateSchedulePacket(PHSchedule schedule, String address, String method)
      throws JSONException;

  String updateSchedulePacket(PHSchedule schedule, String address, String method, String timezone)
      throws JSONException;

  String createScenePacket(String name, String[] lightIdentifiers) throws JSONException;

  String createActivateScenePacket(String sceneIdentifier) throws JSONException;

  String createFindLightSerialsPacket(List<String> serials) throws JSONException;
}
