/*
 * Builds the JSON text bodies this builder sends to the bridge: bridge configuration updates,
 * schedule create and update requests, scene definitions, scene activation and a search for lights
 * by serial number. It extends PHCLIPBuilder1_0 and reuses its createUpdateBridge output and its
 * lightStateForIdPacket light-state body. Both schedule methods take the same path: they build a
 * command object from address, method and body, then wrap it with name, description and one time
 * string. That time string comes from either an absolute or weekly date, or a countdown timer,
 * with an optional random-offset suffix.
 */
package com.philips.lighting.hue.sdk.clip;

import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHScene;
import com.philips.lighting.model.PHSchedule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHCLIPBuilder1_1 extends PHCLIPBuilder1_0 implements PHCLIPBuilder {
   
   /**
    * Returns the same result as getInstance_2, typed as the parent class, so it can be null for an
    * unrecognised code.
    */
   public static PHCLIPBuilder1_0 getInstance(int versionCode) {
      return  PHCLIPBuilder1_1.getInstance_2(versionCode);
   }
   
   /**
    * Only the two listed codes yield a builder. Every other code returns null, so callers must
    * check the result before use.
    */
   public static PHCLIPBuilder1_1 getInstance_2(int versionCode) {     
      switch (versionCode) {
         case 4626:
         case 13364:
            return new PHCLIPBuilder1_1();
         default:
            return null;      
      }
   }
   
   @Override
   public String createUpdateBridge(PHBridgeConfiguration _config) throws JSONException {    
      // The parent's JSON text is parsed back into an object so the timezone and local-time keys
      // can be added. Null or empty values leave those keys out.
      String config = super.createUpdateBridge(_config);
      JSONObject jsonBridge = new JSONObject(config);  
      if((_config.getTimeZone() != null) && (_config.getTimeZone().length() > 0)) {
         jsonBridge.putOpt("timezone", _config.getTimeZone());
      }
      if((_config.getLocalTime() != null) && (_config.getLocalTime().length() > 0)) {
         jsonBridge.putOpt("localtime", _config.getLocalTime());
      }
      return jsonBridge.toString();
   }

   @Override
   public String createSchedulePacket(PHSchedule schedule, String address, String method) throws JSONException {
      // Passes "UTC" as the zone. That zone only matters when the schedule asks for local time,
      // because otherwise the four-argument method forces UTC anyway.
      return createSchedulePacket(schedule,address,method,"UTC");
   }
   
   /*
    * {
    *    scheduler.name = "really descriptive name, lets use the formula <color> <method> <target>"
    *    scheduler.description = "big long winded description about what this scheduler does
    *    scheduler.time = "user provided absolute time";          // time is in UTC
    *    scheduler.command.address = "address of method";         // "/api/<username>/lights/1/state"
    *    scheduler.command.method = "method string";              // get, put, post
    *    scheduler.command.body.on = "boolean value";
    *    ...
    *    scheduler.command.body.tt = "transition time";            // transition time for the command 
    *  }
    */
   @Override
   public String createSchedulePacket(PHSchedule schedule, String address, String method,String timeZoneID) throws JSONException {
      JSONObject jsonCommand = new JSONObject(); 
      if (address != null)
         jsonCommand.putOpt("address", address);
      if (method != null)
         jsonCommand.putOpt("method", method);
      /*
       *    scheduler.command.body.on = "boolean value";        
       *    scheduler.command.body.bri = "8 bit unsigned byte";     
       *    scheduler.command.body.hue = "16 bit unsigned word";     
       *    scheduler.command.body.sat = "8 bit unsigned byte";      
       *    ...
       *    scheduler.command.body.xy = "xy values";       
       */
      if (schedule.getLightIdentifier() != null || (schedule.getGroupIdentifier() != null && schedule.getSceneIdentifier() == null)) {
            // The light-state body is used when a light is targeted, or a group without a scene.
            // If there is no light state, the command has no body.
            if (schedule.getLightState() != null) {
               jsonCommand.putOpt("body",lightStateForIdPacket(schedule.getLightState()));
            }
      }
      else if (schedule.getGroupIdentifier() != null && schedule.getSceneIdentifier() != null) {
            // A group with a scene gets a body of just {"scene": id}. If neither a light nor a
            // group is set, no body is written.
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("scene",schedule.getSceneIdentifier());
            jsonCommand.putOpt("body", jsonBody);
      }
      JSONObject jsonSchedule = new JSONObject(); 
      if (schedule.getName() != null)
         jsonSchedule.putOpt("name", schedule.getName());
      if (schedule.getDescription() != null && schedule.getDescription().length() != 0)
         jsonSchedule.putOpt("description", schedule.getDescription());  
      jsonSchedule.putOpt("command", jsonCommand); 
      Date aDate = schedule.getDate();
      String timeString;
      String localString = "time";
      // Local-time schedules use the "localtime" key and keep the caller's zone. All others use
      // "time" and replace the zone with UTC, so the argument is ignored.
      if (schedule.getLocalTime() != null && schedule.getLocalTime() == true) {
    	  localString = "localtime";
      } else {
    	  timeZoneID = "UTC";
      }
      String randomString = "";
      // Splits the random window in seconds into hours, minutes and seconds. For example, 3725
      // gives 1, 2 and 5, so the suffix is "A01:02:05". Hours are not capped: 90000 gives
      // "A25:00:00".
      if (schedule.getRandomTime() != 0) {
    	  int hours = schedule.getRandomTime()/3600;
    	  int minutes = (schedule.getRandomTime()%3600)/60;
    	  int seconds = (schedule.getRandomTime()%3600)%60;
    	  randomString = String.format("A%02d:%02d:%02d", hours,minutes,seconds);
      }
      if (aDate != null) {
         // With recurring days set, only the time of day is kept from the date and written in the
         // weekly form. With zero days, the full date and time are written.
         if (schedule.getRecurringDays() != 0) {
            // Generate recurring date time packet
            DateFormat fullDateFormatter = new SimpleDateFormat("HH:mm:ss", new Locale("nl_NL"));
            // The formatter is created per call and set to the chosen zone, so the wall-clock time
            // written depends on timeZoneID. No formatter state is shared between calls.
            fullDateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            timeString = fullDateFormatter.format(aDate);
            StringBuffer buffer = new StringBuffer();
            buffer.append('W');
            // The days value is zero-padded to three digits, e.g. 7 gives "W007/T08:30:00".
            buffer.append(String.format("%03d", schedule.getRecurringDays()));
            buffer.append("/T");
            buffer.append(timeString);
            buffer.append(randomString);
            jsonSchedule.putOpt(localString, buffer.toString());
         }
         else {
            // Generate date time packet
        	DateFormat fullDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("nl_NL"));
        	// Writes the date and time with no offset text. The zone set here alone decides which
        	// clock reading the bridge receives.
        	fullDateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        	timeString = fullDateFormatter.format(aDate);
            jsonSchedule.putOpt(localString, String.format("%s%s",timeString,randomString));
         }
      }
      else if (schedule.getTimer() != 0) {
         // The timer is split into clock fields the same way as the random window. For example,
         // 3725 seconds becomes "01:02:05". A timer of 100000 seconds prints "27:46:40".
         int totalSeconds = schedule.getTimer();
         int hours = totalSeconds/3600;
         int minutes = (totalSeconds/60)%60;
         int seconds = totalSeconds%60;
         timeString = String.format("%02d:%02d:%02d", hours,minutes,seconds);
         // An interval of -1 means endless repeats, "R/PT01:02:05". A positive interval such as 3
         // gives "R03/PT01:02:05". Any other value gives a single "PT01:02:05". When both date and
         // timer are unset, no time key is written at all.
         if (schedule.getRecurringTimerInterval() == -1) {
            jsonSchedule.putOpt(localString, String.format("R/PT%s%s",timeString,randomString));
         }
         else if (schedule.getRecurringTimerInterval() > 0) {
            jsonSchedule.putOpt(localString, String.format("R%02d/PT%s%s", schedule.getRecurringTimerInterval(), timeString,randomString));
         }
         else {
            jsonSchedule.putOpt(localString, String.format("PT%s%s", timeString,randomString));
         }
      }    
      // Any escaped "\/" in the serialized text is turned back into a plain slash. Addresses such
      // as "/api/..." and time strings such as "W007/T..." then reach the bridge with literal
      // slashes.
      return jsonSchedule.toString().replace("\\/", "/");
   }

   @Override
   public String updateSchedulePacket(PHSchedule schedule, String address, String method) throws JSONException {
      // Same default as the create overload: the "UTC" argument only takes effect for local-time
      // schedules.
      return updateSchedulePacket(schedule,address,method,"UTC");
   }
   

   @Override
   public String updateSchedulePacket(PHSchedule schedule, String address, String method, String timeZoneID) throws JSONException {
      JSONObject jsonCommand = new JSONObject(); 
      if (address != null)
         jsonCommand.putOpt("address", address);
      if (method != null)
         jsonCommand.putOpt("method", method);
      /*
       *    scheduler.command.body.on = "boolean value";        
       *    scheduler.command.body.bri = "8 bit unsigned byte";     
       *    scheduler.command.body.hue = "16 bit unsigned word";     
       *    scheduler.command.body.sat = "8 bit unsigned byte";      
       *    ...
       *    scheduler.command.body.xy = "xy values";       
       */
      if (schedule.getLightState() != null) {
            // Unlike createSchedulePacket, there is no scene branch here. The body comes from the
            // light state whenever one is set, whatever light or group the schedule names.
            jsonCommand.putOpt("body",lightStateForIdPacket(schedule.getLightState()));
      }
      JSONObject jsonSchedule = new JSONObject(); 
      if (schedule.getName() != null)
         jsonSchedule.putOpt("name", schedule.getName());
      if (schedule.getDescription() != null && schedule.getDescription().length() != 0)
         jsonSchedule.putOpt("description", schedule.getDescription());  
      jsonSchedule.putOpt("command", jsonCommand); 
      Date aDate = schedule.getDate();
      String timeString;
      String localString = "time"; 
      // Same rule as creation: a schedule that is not local time is always formatted in UTC under
      // the "time" key.
      if (schedule.getLocalTime() != null && schedule.getLocalTime() == true) {
    	  localString = "localtime";
      } else {
    	  timeZoneID = "UTC";
      }
      String randomString = "";
      if (schedule.getRandomTime() != 0) {
         int hours = schedule.getRandomTime() / 3600;
         int minutes = (schedule.getRandomTime() % 3600) / 60;
         int seconds = (schedule.getRandomTime() % 3600) % 60;
         randomString = String.format("A%02d:%02d:%02d", hours, minutes, seconds);
   }
      if (aDate != null) {
         if (schedule.getRecurringDays() != 0) {
            // Generate recurring date time packet
            DateFormat fullDateFormatter = new SimpleDateFormat("HH:mm:ss", new Locale("nl_NL"));
            fullDateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            timeString = fullDateFormatter.format(aDate); 
            // Produces the same weekly string as the StringBuffer steps in createSchedulePacket,
            // for example "W007/T08:30:00A00:10:00" when a random window is set.
            jsonSchedule.putOpt(localString, String.format("W%03d/T%s%s", schedule.getRecurringDays(), timeString,randomString));
         }
         else {
            // Generate date time packet
            DateFormat fullDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("nl_NL"));
            fullDateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            timeString = fullDateFormatter.format(aDate);
            jsonSchedule.putOpt(localString, String.format("%s%s",timeString,randomString));
         }
      }
      else if (schedule.getTimer() != 0) {
         int totalSeconds = schedule.getTimer();
         int hours = totalSeconds/3600;
         int minutes = (totalSeconds/60)%60;
         int seconds = totalSeconds%60;
         timeString = String.format("%02d:%02d:%02d", hours,minutes,seconds);
         // -1 repeats with no count ("R/PT..."). A positive value gives a counted repeat. Zero or
         // any other negative gives a single "PT..." timer.
         if (schedule.getRecurringTimerInterval() == -1) {
            jsonSchedule.putOpt(localString, String.format("R/PT%s%s",timeString,randomString));
         }
         else if (schedule.getRecurringTimerInterval() > 0) {
            jsonSchedule.putOpt(localString, String.format("R%02d/PT%s%s", schedule.getRecurringTimerInterval(), timeString,randomString));
         }
         else {
            jsonSchedule.putOpt(localString, String.format("PT%s%s", timeString,randomString));
         }
      }    
      // Restores plain slashes the same way as createSchedulePacket, so create and update requests
      // serialize times and addresses identically.
      return jsonSchedule.toString().replace("\\/", "/");
   }
   
   
   /**
    * Puts the light identifiers into a JSON array in the given order and pairs it with the name. A
    * null array throws NullPointerException at the length check, and an empty array gives
    * "lights": [].
    */
   public JSONObject createSceneJSONPacket(String sceneName, String[] lightIdentifiers) throws JSONException {
      JSONObject jsonScene = new JSONObject();   
      JSONArray lights = new JSONArray(); 
      for (int i = 0; i < lightIdentifiers.length; i++) {
         lights.put(i,lightIdentifiers[i]); 
      }
      jsonScene.putOpt("name", sceneName);
      jsonScene.putOpt("lights", lights);
      return jsonScene;
   }
   
   @Override
   public String createScenePacket(String sceneName, String[] lightIdentifiers) throws JSONException {
      // Returns the text form of createSceneJSONPacket so this overload and createScenePacket1_1_1
      // share one scene layout.
      return this.createSceneJSONPacket(sceneName, lightIdentifiers).toString();
   }
   
   public String createScenePacket1_1_1(PHScene scene) throws JSONException {
      // A transition time of zero is left out rather than sent as 0. Any non-zero value is added
      // under "transitiontime".
      JSONObject jsonScene = this.createSceneJSONPacket(scene.getName(), scene.getLightIdentifiers());
      if (scene.getTransitionTime() != 0) {
      	jsonScene.put("transitiontime", scene.getTransitionTime());
      }
      return jsonScene.toString();
   }
   
   
   @Override
   public String createActivateScenePacket(String sceneIdentifier) throws JSONException {
      JSONObject jsonScene = new JSONObject();
      // The activation body holds only the scene identifier under "scene". A null identifier
      // leaves the object empty, because putOpt skips null values.
      jsonScene.putOpt("scene", sceneIdentifier); 
      return jsonScene.toString();
   }

	   @Override
	public String createFindLightSerialsPacket(List<String> serials) throws JSONException {
		// Copies the serials into a "deviceid" array in list order. An empty list produces an
		// empty array, not a missing key.
		JSONObject jsonFindNew = new JSONObject();
		JSONArray devicearray = new JSONArray();
		for (int i = 0; i < serials.size(); i++) {
			devicearray.put(i, serials.get(i));
		}
		jsonFindNew.putOpt("deviceid", devicearray);
		return jsonFindNew.toString();
	}

}
