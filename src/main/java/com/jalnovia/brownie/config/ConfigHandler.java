/*
 * Connects Firebase Realtime Database callbacks and request results to the config module. The
 * gateway value listener wraps its map and passes it to parseSysConfig. The app listener queues
 * each snapshot map for parseAppConfig on one shared worker thread. Added and changed children are
 * forwarded to the ConfigManager as small JSON strings, but only after childValueListener has seen
 * a value; resetExistingDataReceived turns this off again. handleMessage and handleError turn
 * responses into EventManager events, and completed Sonos favourite responses are first parsed
 * with Gson into a map of Scene objects.
 */
package com.jalnovia.brownie.config;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.Scene;
import com.jalnovia.brownie.event.EventManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * <pre>
 * Message handler for Config module
 * </pre>
 */
public class ConfigHandler extends AbstractMessageHandler {
  private static final String TAG = "ConfigHandler";

  /**
   * Set once in the constructor. It receives parsed configuration and child-change events.
   */
  private ConfigManager configManager;
  private ValueEventListener sysGatewaysEventListener = new ValueEventListener() {
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
      LAP.log(TAG, "sysGatewaysEventListener:onDataChange", "dataSnapshot:" + dataSnapshot
          .toString() + "; value:" + dataSnapshot.getValue());
      // Unchecked cast of the snapshot value. A missing node yields null, which is passed on under
      // "gws" unchanged.
      Map<String, String> gwList = (Map<String, String>) dataSnapshot.getValue();
      // Wraps the gateway map under the key "gws" in a one-entry map, which is the form handed to
      // parseSysConfig.
      Map<String, Object> config = new HashMap<>(1);
      config.put("gws", gwList);
      configManager.getAppDataModerator().parseSysConfig(config);
    }

    @Override
    public void onCancelled(DatabaseError firebaseError) {
      LAP.log(TAG, "sysGatewaysEventListener:onCancelled", "firebaseError:" + firebaseError +
          "; code:" + firebaseError.getCode());
    }
  };

  /**
   * Static, so one worker thread is shared by every ConfigHandler. Parses from all instances queue
   * behind each other.
   */
  private static final ExecutorService appConfigExecutor = Executors.newSingleThreadExecutor();

  private ValueEventListener appEventListener = new ValueEventListener() {
    @Override
    public void onDataChange(final DataSnapshot dataSnapshot) {
      // The map is taken from the snapshot on the callback thread. Only parsing moves to the
      // worker.
      final Map<String, Object> appConfig = (Map<String, Object>) dataSnapshot.getValue();
      LAP.log(TAG, "appEventListener:onDataChange", "dataSnapshot:" + dataSnapshot
          .toString() + "; key:" + dataSnapshot.getKey()+ "; value:" + dataSnapshot.getValue() +
          "; appConfig:" + appConfig);
      // Parsing runs off the Firebase callback thread. Changes are parsed one at a time on a
      // single worker thread, in the order they arrive.
      appConfigExecutor.execute(new Runnable() {
        @Override
        public void run() {
          configManager.getAppDataModerator().parseAppConfig(appConfig);
        }
      });
    }

    @Override
    public void onCancelled(DatabaseError firebaseError) {
      LAP.log(TAG, "appEventListener:onCancelled", "firebaseError:" + firebaseError +
          "; code:" + firebaseError.getCode());
    }
  };

  /**
   * False until childValueListener receives its first value, and set back to false by
   * resetExistingDataReceived.
   */
  private boolean existingDataReceived = false;

  private ValueEventListener childValueListener = new ValueEventListener() {
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
      existingDataReceived = true;
    }

    @Override
    public void onCancelled(DatabaseError firebaseError) {
    /* NOOP */
    }
  };

  private ChildEventListener childAddListener = new ChildEventListener() {
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
      LAP.log(TAG, "childAddListener:onChildAdded", "dataSnapshot:" + dataSnapshot
          .toString() + "; key:" + dataSnapshot.getKey() + "; value:" + dataSnapshot.getValue() +
          "; s:" + s);
      // Before a value has been received, added children are logged but not forwarded.
      if (existingDataReceived) {
        checkForChildChange(dataSnapshot, 0);
      }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
      LAP.log(TAG, "childAddListener:onChildChanged", "dataSnapshot:" + dataSnapshot
          .toString() + "; key:" + dataSnapshot.getKey() + "; value:" +
          dataSnapshot.getValue() + "; s:" + s);
      if (existingDataReceived) {
        // Changed children are forwarded with state 1 under the same rule as added ones.
        checkForChildChange(dataSnapshot, 1);
      }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
      // Removed children are only logged. No event reaches the ConfigManager.
      LAP.log(TAG, "childAddListener:onChildRemoved", "dataSnapshot:" + dataSnapshot
          .toString() + "; key:" + dataSnapshot.getKey() + "; value:" +
          dataSnapshot.getValue());

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
      // Moves are only logged.
      LAP.log(TAG, "childAddListener:onChildMoved", "dataSnapshot:" + dataSnapshot
          .toString() + "; key:" + dataSnapshot.getKey() + "; value:" + dataSnapshot
          .getValue() + "; s:" + s);
    }

    @Override
    public void onCancelled(DatabaseError firebaseError) {
    /* NOOP */
    }
  };

  public ConfigHandler(ConfigManager configManager) {
    this.configManager = configManager;
  }

  /**
   * Value event listener to listen firebase changes for gateway network
   *
   * @return Value event listener for gateway network
   */
  public ValueEventListener getSysGatewaysEventListener() {
    return sysGatewaysEventListener;
  }

  /**
   * Method to get application  value event listener which listen for value changes on json tree
   * from firebase
   *
   * @return Value event listener of firebase
   */
  public ValueEventListener getAppEventListener() {
    return appEventListener;
  }

  /**
   * Method to get the listener for child changes on json tree from firebase
   *
   * @return Custom child event listener for firebase
   */
  public ChildEventListener getChildAddEventListener() {
    return childAddListener;
  }

  /**
   * Method to listen value changes from firebase
   *
   * @return Custom value event listener for firebase
   */
  public ValueEventListener getChildValueEventListener() {
    return childValueListener;
  }

  @Override
  public void handleMessage(Request request, Response response) {
    // Called before eventManager is read in either branch below.
    getEventManager();
    // Only a completed Sonos favourite response is parsed here. Every other response is forwarded
    // with its own event type and status.
    if (response != null && response.getEventType() == EventManager.GET_SONOS_FAVORITE &&
        response.getEventStatus() == EventManager.EVENT_COMPLETED) {
      parseSonosScenes(request, response);
      return;
    }
    eventManager.sendEvent(response.getEventType(), response.getEventStatus(), request,
        response, (Exception) null);
  }

  @Override
  public void handleError(Request request, Response response, Exception exception) {
    getEventManager();
    // Status codes are matched as strings: "401" sends UNAUTHORISED_ERROR, "500" sends
    // INTERNAL_SERVER_ERROR, "1000" sends INTERNET_DOWN, and "408" sends SERVER_NOT_REACHABLE with
    // a timeout status.
    if (response != null && response.getResponseStatusCode() != null) {
      if (response.getResponseStatusCode().equals("401")) {
        eventManager.sendEvent(EventManager.UNAUTHORISED_ERROR, EventManager.EVENT_ERROR, request,
            response, exception);
      } else if (response.getResponseStatusCode().equals("500")) {
        eventManager.sendEvent(EventManager.INTERNAL_SERVER_ERROR, EventManager.EVENT_ERROR,
            request, response, exception);
      } else if (response.getResponseStatusCode().equals("1000")) {
        eventManager.sendEvent(EventManager.INTERNET_DOWN, EventManager.EVENT_ERROR,
            request, response, exception);
      } else if (response.getResponseStatusCode().equals("408")) {
        eventManager.sendEvent(EventManager.SERVER_NOT_REACHABLE,
            EventManager.EVENT_TIMEOUT, request, response, exception);
      } else {
        // Any other code, such as "404", reports an error under the request's own event type.
        eventManager.sendEvent(request.getEventType(), EventManager.EVENT_ERROR, request, response,
            exception);
      }
    } else {
      // A null response or a null status code takes the same fallback path.
      eventManager.sendEvent(request.getEventType(), EventManager.EVENT_ERROR, request, response,
          exception);
    }
  }


  private void parseSonosScenes(Request request, Response response) {
    LAP.log(TAG, "parseSonosScenes", "in");

    JSONObject scenesJsonObject = null;
    try {

      // Any failure while reading the body, including invalid JSON, sends an error event with the
      // response's type and stops without parsing scenes.
      JSONObject wrapperJsonObject = new JSONObject(response.getResponseBody());

      if (wrapperJsonObject.has("scenes")) {
        scenesJsonObject = wrapperJsonObject.getJSONObject("scenes");
      }
    } catch (Exception exception) {
      LAP.exception(TAG, "parseSonosScenes", exception);
      eventManager.sendEvent(response.getEventType(), EventManager.EVENT_ERROR, request, response,
          exception);
      return;
    }

    Gson gson = new GsonBuilder().serializeNulls().create();
    // The TypeToken keeps the generic map type, which Gson needs to build Scene values.
    Type sonosSceneType = new TypeToken<HashMap<String, Scene>>() {
    }.getType();
    // A body with no "scenes" key, such as {"other":1}, gives an empty map and is still reported
    // as completed.
    HashMap<String, Scene> sonosScenesDataMap = scenesJsonObject != null
        ? gson.<HashMap<String, Scene>>fromJson(scenesJsonObject.toString(), sonosSceneType)
        : new HashMap<String, Scene>();
    LAP.log(TAG, "parseSonosScenes", "Successfully parsed Sonos favorite: " + sonosScenesDataMap);
    // The parsed map travels to event receivers as the response's extra.
    response.setExtra(sonosScenesDataMap);
    eventManager.sendEvent(response.getEventType(), EventManager.EVENT_COMPLETED, request, response,
        (Exception) null);
  }

  /**
   * Method to reset the flag marking that existing data has been received
   */
  public void resetExistingDataReceived() {
    // After a reset, added and changed children are ignored until childValueListener fires again.
    existingDataReceived = false;
  }

  // state is 0 for an added child, 1 for a changed child
  private void checkForChildChange(DataSnapshot dataSnapshot, int state) {
    LAP.log(TAG, "checkForChildChange", "DataSnapShot" + dataSnapshot.toString());
    // Builds a string such as {"data":"k1","state":0} for an added child whose key is "k1".
    JsonObject value = new JsonObject();
    value.addProperty("data", dataSnapshot.getKey());
    value.addProperty("state", state);

    configManager.sendEvent(value.toString());
  }
}
