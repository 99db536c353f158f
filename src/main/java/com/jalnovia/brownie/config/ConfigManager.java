/*
 * Links the app to its backend over two channels: HTTP requests and Firebase Realtime Database
 * listeners. Most request methods build a JSON body and a URI under the shared baseUrl. They tag
 * the Request with an EventManager event type and pass it to HttpTransportManager with
 * configHandler as receiver, so replies are told apart only by that type. Firebase listeners on
 * paths under firebaseUri, attached by initFirebase and the subscribe methods, also report to
 * configHandler, and several methods push local Responses into that handler directly. Bridge and
 * button lookups read the AppDataModerator given at construction, and getInstance keeps one shared
 * instance until clearInstance drops it.
 */
package com.jalnovia.brownie.config;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.AppConfigData;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.EventInfo;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.OldPopButton;
import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.error.ErrorMsgManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.http.HttpTransportManager;
import com.jalnovia.brownie.util.AppUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private static final String TAG             = "ConfigManager";
    /**
     * Sent as the ttl field by both startButtonAssociation and startButtonUpdate; being public,
     * other classes can read the same value.
     */
    public static final int START_BUTTON_ASSOCIATION_TTL = 60;

    /**
     * Set by the first getInstance call and reset only by clearInstance.
     */
    private static ConfigManager                 instance;
    /**
     * Static, so setBaseURL changes the prefix of every later request URI, and the value outlives
     * clearInstance; it starts as Session.BASE_URL.
     */
    private static String        baseUrl        = Session.BASE_URL;
    /**
     * Set by initFirebase and cleared by unregisterFireBase; read through isFireBaseInitialised.
     */
    private boolean              firebaseInitialised  = false;
    /**
     * The first two hold the config references watched since initFirebase and are null when not
     * watching; firebaseAppchild holds the one temporary child subscription from
     * subscribeChildForEvent.
     */
    private DatabaseReference    firebaseSysGateways, firebaseApp, firebaseAppchild;
    /**
     * The lastEvent reference from the most recent subscribeLastEventChange; each call replaces
     * it.
     */
    private DatabaseReference    firebaseValueChange;
    /**
     * Built once with this manager and passed as the receiver of every HTTP request and Firebase
     * listener here, so all replies land in one place.
     */
    private ConfigHandler        configHandler;
    /**
     * Event type of the active child subscription, 0 when there is none; sendEvent(String) does
     * nothing while it is 0.
     */
    private short                mEvent;
    private AppDataModerator     appDataModerator;
    private HttpTransportManager httpTransportManager;
    private ErrorMsgManager      mErrorManager;
    /**
     * Root of every Firebase path; set by the constructor and replaced by initFirebase, so later
     * subscriptions use the latest value.
     */
    private String firebaseUri;

    private ConfigManager(AppDataModerator appdataModerator, HttpTransportManager transportManager, String firebaseUri) {
        this.appDataModerator = appdataModerator;
        this.httpTransportManager = transportManager;
        configHandler = new ConfigHandler(this);
        this.firebaseUri = firebaseUri;
    }

    /**
     * Synchronized so two threads can't both see null and build two instances. The arguments only
     * matter on the first call; later calls return the existing instance and ignore them.
     */
    public static synchronized ConfigManager getInstance(AppDataModerator appdataModerator, HttpTransportManager transportManager, String firebaseUri) {
        if (instance == null) {
            instance = new ConfigManager(appdataModerator, transportManager, firebaseUri);
        }
        return instance;
    }

    public void initFirebase(final String firebaseUri) {
        // Removing the old listeners first makes both null checks below pass, so listeners are
        // reattached under the new URI rather than left on the old one. Because this runs before
        // the null check, a null argument still detaches the old listeners before throwing.
        unregisterFireBase();
        Objects.requireNonNull(firebaseUri, "firebaseUri is null.");
        this.firebaseUri = firebaseUri;
        LAP.log(TAG, "initFirebase", "init .. firebaseUri : "+ firebaseUri);
        if (firebaseSysGateways == null) {
            // Gateway config is read from cfg/sys/gws and app config from cfg/app, each with its
            // own listener from configHandler.
            firebaseSysGateways = FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/cfg/sys/gws", firebaseUri));
            firebaseSysGateways.addValueEventListener(configHandler.getSysGatewaysEventListener());
        }
        if (firebaseApp == null) {
            firebaseApp = FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/cfg/app", firebaseUri));
            firebaseApp.addValueEventListener(configHandler.getAppEventListener());
        }
        firebaseInitialised = true;
    }

    public void registerErrorListener() {
        // The error manager is made on the first call with the firebaseUri current at that time;
        // later calls reuse it and only repeat its initFirebase.
        if (mErrorManager == null) {
            mErrorManager = ErrorMsgManager.getInstance(appDataModerator, firebaseUri);
        }
        mErrorManager.initFirebase();
    }

    public void unRegisterErrorListener() {
        // Does nothing if registerErrorListener was never called.
        if (mErrorManager != null) {
            mErrorManager.unRegister();
        }
    }

    public void unregisterFireBase() {
        // Each reference is detached and set to null so that a later initFirebase attaches fresh
        // listeners.
        if (firebaseSysGateways != null) {
            firebaseSysGateways.removeEventListener(configHandler.getSysGatewaysEventListener());
            firebaseSysGateways =null;
        }
        if (firebaseApp != null) {
            firebaseApp.removeEventListener(configHandler.getAppEventListener());
            firebaseApp = null;
        }
        firebaseInitialised = false;
    }

    public void registerForBridgeStatus() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/cfg/app/bridges/status", firebaseUri)).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    public void saveDiscoveredDevices() {
        // The body is whatever AppDataModerator serializes for the discovered devices; it goes to
        // the same gateway update endpoint as updateGateway, but with its own event type.
        String requestBody = appDataModerator.serializeDiscoveredDevices();
        LAP.log(TAG, "saveDiscoveredDevices", "requestBody=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.SAVED_DISCOVERED_DEVICES);
        httpRequest.setUri(String.format("%s/api/gateway/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void parseSysConfig(String sysConfigJSON) {
        appDataModerator.parseSysConfig(sysConfigJSON);
    }

    public void parseAppConfig(String sysConfigJSON) {
    }
    
    public AppDataModerator getAppDataModerator() {
        return appDataModerator;
    }

    // Remove  bridge
    public void removeBridge(String bridgeMacAddr, String bridgeJson) {
        // bridgeJson is placed unquoted as the value, so it must already be valid JSON; e.g. mac
        // AA and json null give {"bridges" : { "AA" : null }}.
        String requestBody = String.format("{\"bridges\" : { \"%s\" : %s }}", bridgeMacAddr, bridgeJson);
        LAP.log(TAG, "removeBridge", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_DELETE_BRIDGE);
        httpRequest.setUri(String.format("%s/api/bridge/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    // Update  bridge
    public void updateBridgeName(String bridgeMacAddr, String bridgeName) {
        // Both values go through Utils.jsonEncoder before being placed inside quotes; only the
        // name field is in the body.
        String requestBody = String.format("{\"bridges\" : { \"%s\" : { \"name\" : \"%s\" }}}", Utils.jsonEncoder(bridgeMacAddr), Utils.jsonEncoder(bridgeName));
        LAP.log(TAG, "updateBridgeName", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_EDIT_BRIDGE);
        httpRequest.setUri(String.format("%s/api/bridge/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    // Remove button Request
    public void removeButton(String buttonMacAddr, String buttonJson) {
        // Same shape as removeBridge, but under buttons and the button update endpoint; buttonJson
        // must already be valid JSON.
        String requestBody = String.format("{\"buttons\" : { \"%s\" : %s }}", buttonMacAddr, buttonJson);
        LAP.log(TAG, "removeButton", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_DELETE_BUTTON);
        httpRequest.setUri(String.format("%s/api/button/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    //Rename Button
    public void renameButton(String buttonMacAddr, String buttonName) {
        // Besides the name, the body always sets eco to the fixed value logi, e.g. {"buttons" : {
        // "<mac>" :{"name" : "<name>",  "eco":"logi"}}}.
        String requestBody = String.format("{\"buttons\" : { \"%s\" :{\"name\" : \"%s\",  \"eco\":\"%s\"}}}", Utils.jsonEncoder(buttonMacAddr), Utils.jsonEncoder(buttonName), "logi");
        LAP.log(TAG, "renameButton", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_START_BUTTON_RENAME);
        httpRequest.setUri(String.format("%s/api/button/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void updateButtonEco(String buttonMacAddr, String buttonEco) {
        // Only the eco field is sent, and the new value goes through Utils.jsonEncoder.
        String requestBody = String.format("{\"buttons\" : { \"%s\" :{\"eco\" : \"%s\" }}}", Utils.jsonEncoder(buttonMacAddr), Utils.jsonEncoder(buttonEco));
        LAP.log(TAG, "updateButtonEco", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_START_BUTTON_CHANGE_ECO);
        httpRequest.setUri(String.format("%s/api/button/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void saveRecipe(String buttonMacAddr, String buttonJson) {
        // buttonJson is inserted raw, so the caller supplies the whole button JSON that holds the
        // recipe.
        String requestBody = String.format("{\"buttons\" : { \"%s\" : %s }}", buttonMacAddr, buttonJson);
        LAP.log(TAG, "saveRecipe", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_SAVE_RECIPE);
        httpRequest.setUri(String.format("%s/api/button/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void copyRecipe(String buttonMacAddr, String buttonJson) {
        // Builds the same body and endpoint as saveRecipe; only the event type differs, which is
        // how the reply handler tells a copy from a save.
        String requestBody = String.format("{\"buttons\" : { \"%s\" : %s }}", buttonMacAddr, buttonJson);
        LAP.log(TAG, "saveRecipe", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_COPY_RECIPE);
        httpRequest.setUri(String.format("%s/api/button/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void removeRecipe(String buttonMacAddr) {
        // The body sets recipes to the quoted value "{}" for the given button, and the request
        // reuses HTTP_SAVE_RECIPE, so its reply is handled like a save.
        String requestBody = String.format("{\"buttons\" : { \"%s\" :{\"recipes\" : \"{}\" }}}", buttonMacAddr);
        LAP.log(TAG, "saveRecipe", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_SAVE_RECIPE);
        httpRequest.setUri(String.format("%s/api/button/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    // Update Gateway
    public void updateGateway(String gatewayId, String gatewayJson) {
        // gatewayJson is inserted raw as the gateway's value, so it must already be valid JSON.
        String requestBody = String.format("{\"gateways\" : { \"%s\" : %s }}", gatewayId, gatewayJson);
        LAP.log(TAG, "updateGateway", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_UPDATE_GATEWAY);
        httpRequest.setUri(String.format("%s/api/gateway/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void deleteGateways(String[] gatewayIdArray) {
        StringBuilder sb = new StringBuilder();
        // Each id adds a leading comma and a null value; ids a and b build ,"a" : null ,"b" : null
        // and the substring(1) below drops the first comma.
        for (String gatewayId : gatewayIdArray) {
            sb.append(",").append("\"").append(gatewayId).append("\"").append(" : null ");
        }

        // Needs at least one id: with an empty array the builder is empty and substring(1) throws
        // StringIndexOutOfBoundsException.
        String requestBody = String.format("{\"gateways\" : { %s }}", sb.toString().substring(1));
        LAP.log(TAG, "deleteGateways", "request body: " + requestBody);

        Request httpRequest = new Request();
        // Shares HTTP_UPDATE_GATEWAY with updateGateway, so both replies go down the same
        // handling.
        httpRequest.setEventType(EventManager.HTTP_UPDATE_GATEWAY);
        httpRequest.setUri(String.format("%s/api/gateway/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void refreshGateway(String gatewayId) {
        String requestBody = String.format("{\"gatewayId\" : \"%s\" }", gatewayId);
        LAP.log(TAG, "refreshGateway", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_REFRESH_CLOUD_GATEWAY);
        httpRequest.setUri(String.format("%s/api/gateway/refresh", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void executeRecipe(String bridgeMacAddr, String bridgeName, String buttonMacAddr, String event) {
        // All four values go through Utils.jsonEncoder; the bridge name is sent alongside its
        // address.
        String requestBody = String
                .format("{  \"bridge\" : \"%s\",\"bridgeName\" : \"%s\", \"button\" : \"%s\", \"event\" : \"%s\" } ",
                        Utils.jsonEncoder(bridgeMacAddr), Utils.jsonEncoder(bridgeName), Utils.jsonEncoder(buttonMacAddr), Utils.jsonEncoder(event));
        LAP.log(TAG, "executeRecipe", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_EXECUTE_RECIPE);
        httpRequest.setUri(String.format("%s/api/sys/execute-recipe", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void discoverCloudGateways() {

        // The discovery request carries no body.
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_DISCOVER_CLOUD_GATEWAY);
        httpRequest.setUri(String.format("%s/api/gateway/discover", baseUrl));
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void pairCloudGateway(String type) {
        // The locale comes from AppUtils.getLanguage, and the two redirect fields give app-scheme
        // targets for a finished and a failed pairing.
        String requestBody = String.format(
                "{\"plugin\" : \"%s\",\"locale\" : \"%s\",\"redirect\":\"brownie://gateWayAddComplete\",\"errorRedirect\":\"brownie://gateWayAddError\"}",
                type, AppUtils.getLanguage());

        Request httpRequest = new Request();
        httpRequest.setUri(String.format("%s/api/gateway/pair", baseUrl));
        httpRequest.setEventType(EventManager.HTTP_PAIR_GATEWAY);
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void removeGateway(String plugin) {
    }

    public void updateConfig(ArrayList<PopButton> popButtons) {
    }

    public void updateConfig(ArrayList<Gateway> gateways, ArrayList<Ingredient> ingredientStateChanges) {
    }

    public void setConfig(JSONObject sysGws) {
    }

    public Bridge getBridge(String bridgeMacAddr) {
        // Returns null without a lookup when the bridge map is null or empty; otherwise the result
        // is whatever AppDataModerator.getBridge gives.
        if (appDataModerator.getBridges() != null && appDataModerator.getBridges().size() > 0) {
            return appDataModerator.getBridge(bridgeMacAddr);
        }
        return null;
    }

    public ArrayList<Bridge> getAllBridge() {
        if (appDataModerator.getBridges() != null && appDataModerator.getBridges().size() > 0) {
            // Copies the values into a new list, so callers always get a non-null list, empty when
            // there are no bridges.
            return new ArrayList<>(appDataModerator.getBridges().values());
        }
        return new ArrayList<>();

    }

    public boolean isFireBaseInitialised() {
        return firebaseInitialised;
    }

    public PopButton getButton(String buttonMacAddr) {
        return appDataModerator.getButton(buttonMacAddr);
    }

    public OldPopButton getOldButton(String buttonMacAddr) {
        return appDataModerator.getOldButton(buttonMacAddr);
    }


    public ArrayList<PopButton> getAllButtons() {
        // Builds a new list holding only buttons that pass isLogiPopButton; of three stored
        // buttons where one is new and one has eco hk, just one is returned.
        if (appDataModerator.getButtons() != null && appDataModerator.getButtons().size() > 0) {
            ArrayList<PopButton> popButtons = new ArrayList<>();
            Iterator<PopButton> iterator = appDataModerator.getButtons().values().iterator();
            while (iterator.hasNext()) {
                PopButton button = iterator.next();
                if (isLogiPopButton(button)) {
                    popButtons.add(button);
                }
            }
            return popButtons;
        }
        return new ArrayList<>();
    }

    public ArrayList<PopButton> getAllButtons(boolean showAllButtons) {
        if (appDataModerator.getButtons() != null && appDataModerator.getButtons().size() > 0) {
            // true returns every stored button, new and hk ones included; false applies the same
            // filter as getAllButtons().
            if (showAllButtons) {
                return new ArrayList<>(appDataModerator.getButtons().values());
            } else {
                return getAllButtons();
            }
        }
        return new ArrayList<>();
    }

    // Only already known buttons that are not HomeKit ("hk") buttons count as Logi POP buttons
    private boolean isLogiPopButton(PopButton popButton) {
        return !popButton.isNew() && !"hk".equalsIgnoreCase(popButton.getEco());
    }

    public void startButtonUpdate(String btnMac, String btnKey) {
        // putOpt skips a null value, so a null btnKey leaves the key field out of the body.
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.putOpt("button", btnMac);
            requestObject.putOpt("ttl", START_BUTTON_ASSOCIATION_TTL);
            requestObject.putOpt("key", btnKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only requestObject is sent; this string is used for the log line and has no key field.
        String requestBody = String.format("{\"button\": \"%s\",\"ttl\": %d}", Utils.jsonEncoder(btnMac), START_BUTTON_ASSOCIATION_TTL);
        LAP.log(TAG, "startButtonUpdate", "body=%s", requestBody);
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_START_BUTTON_UPDATE);
        httpRequest.setUri(String.format("%s/api/sys/start-update-button", baseUrl));
        httpRequest.setBody(requestObject.toString());
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void stopButtonUpdate() {
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_STOP_BUTTON_UPDATE);
        httpRequest.setUri(String.format("%s/api/sys/stop-update-button", baseUrl));
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void startButtonAssociation() {
        // With the TTL of 60 the body is {"ttl": 60}.
        String requestBody = String.format("{\"ttl\": %d}", START_BUTTON_ASSOCIATION_TTL);
        LAP.log(TAG, "startButtonAssociation", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_START_BUTTON_DISCOVERY);
        httpRequest.setUri(String.format("%s/api/sys/start-add-button", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void stopButtonAssociation() {
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_STOP_BUTTON_DISCOVERY);
        httpRequest.setUri(String.format("%s/api/sys/stop-add-button", baseUrl));
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    // The item is always deleted by sending null; the type is not used
    public void deleteIngredientOrScene(String gatewayId, String ingkey, String type) {
        // String.format writes a null argument as the text null, so gateway g1 and key k give
        // {"ingredients" : { "g1" : { "k" : null } } }.
        String requestBody = String.format("{\"ingredients\" : { \"%s\" : { \"%s\" : %s } } }", gatewayId, ingkey, null);
        LAP.log(TAG, "deleteIngredientOrScene", "request body: " + requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_INGREDIENT_DELETE);
        httpRequest.setUri(String.format("%s/api/ingredient/update", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void updateIngredients() {

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_INGREDIENT_UPDATE);
        httpRequest.setUri(String.format("%s/api/ingredient/update", baseUrl));
        // The body comes entirely from AppDataModerator's pending ingredient changes.
        httpRequest.setBody(appDataModerator.getIngredientsToUpdate());
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void setIngredientState(String siJson) {
        LAP.log(TAG, "SetState", "request body: " + siJson);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_INGREDIENT_STATE_CHANGED);
        httpRequest.setUri(String.format("%s/api/sys/set-state", baseUrl));
        // The caller supplies the whole state JSON; it is logged and sent as is.
        httpRequest.setBody(siJson);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }


    public void subscribeChildForEvent(short eventManager) {
        // The event type is stored before subscribing so sendEvent(String) can report it, and the
        // reset on configHandler runs before any listener is attached.
        mEvent = eventManager;
        configHandler.resetExistingDataReceived();

        // Only the button-discovered and update-gateway events pick a path, so callers pass one of
        // these two.
        switch (eventManager) {
        case EventManager.FIRE_BASE_BUTTON_DISCOVERED:
            firebaseAppchild = FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/cfg/app/buttons", firebaseUri));
            break;

        case EventManager.FIRE_BASE_UPDATE_GATEWAY:
            firebaseAppchild = FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/cfg/app/gateways", firebaseUri));
            break;
        }

        // The child listener keeps reporting each added child, while the single-value listener
        // fires once with the current contents and then detaches itself, which is why
        // unSubscribeChildEvent only removes the first.
        firebaseAppchild.addChildEventListener(configHandler.getChildAddEventListener());
        firebaseAppchild.addListenerForSingleValueEvent(configHandler.getChildValueEventListener());
    }

    public void unSubscribeChildEvent() {
        mEvent = 0;
        if (firebaseAppchild != null) {
            firebaseAppchild.removeEventListener(configHandler.getChildAddEventListener());
            firebaseAppchild = null;
        }
    }

    public void sendEvent(String event) {
        // With no active child subscription there is no event type to report, so the call is
        // dropped.
        if (mEvent == 0) {
            return;
        }
        Response msgResponse = new Response();
        msgResponse.setExtra(event);
        msgResponse.setEventType(mEvent);
        msgResponse.setEventStatus(EventManager.EVENT_COMPLETED);
        // Unsubscribing before handing the response on makes this one-shot: a second call finds
        // mEvent at 0 and returns.
        unSubscribeChildEvent();
        // A null first argument plus a prepared Response lets local code raise events through the
        // same handler that receives HTTP replies.
        configHandler.handleMessage(null, msgResponse);
    }

    public void requestlogin() {
        Response msgResponse = new Response();
        msgResponse.setEventType(EventManager.LOGIN_REQUEST);
        msgResponse.setEventStatus(EventManager.EVENT_COMPLETED);
        configHandler.handleMessage(null, msgResponse);
    }

    /* Environment Data*/

    public void environmentConfig(String appId) {
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_APP_ENV_CONFIG);
        // The URI embeds appId, so appId abc gives <baseUrl>/api/abc/config; this request uses the
        // sendRequest overload with a leading 0.
        httpRequest.setUri(String.format("%s/api/%s/config", baseUrl, appId));
        httpTransportManager.sendRequest(0, httpRequest, configHandler);
    }

    public void setBaseURL(String baseURL) {
        // Writes the static field, so it affects all later requests whichever instance is current.
        ConfigManager.baseUrl = baseURL;
    }

    /* Convert favorites from Sonos*/

    public void convertSonosFavorites(String sonosResponse) {
        Objects.requireNonNull(sonosResponse, "sonosResponse is null.");
        // The whole response text is sent as one JSON string value; escapeJson turns {"x":1} into
        // {\"x\":1}, so the body is {"favs": "{\"x\":1}"}.
        String requestBody = String.format("{\"favs\": \"%s\"}", escapeJson(sonosResponse));
        LAP.log(TAG, "convertSonosFavorites", "body=%s", requestBody);

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.GET_SONOS_FAVORITE);
        httpRequest.setUri(String.format("%s/api/convert-sonos-favorites", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    /**
     * Backslashes must be doubled before quotes are escaped; in the other order, the backslash
     * added in front of each quote would be doubled too. For example, a"b becomes a\"b, and a\b
     * becomes a\\b. Control characters below 0x20 are then written as \\u escapes.
     */
    private String escapeJson(String raw) {
        String escaped = raw.replace("\\", "\\\\");
        escaped = escaped.replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder(escaped.length());
        for (char c : escaped.toCharArray()) {
            if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void clearInstance() {
        // Only the static reference is dropped, and the next getInstance builds a new manager;
        // Firebase listeners this one attached are not touched here, so they need unregistering
        // beforehand if they must stop.
        instance = null;
    }

    public void log(String jsonLog) {
        logWithConsent(jsonLog);
    }

    public void ping(String bridgeId) {
        // For bridge id b1 the body is {"op": "png","br": "b1"}; ping and the bridge log request
        // share the sys/command endpoint and differ only by op.
        String body = String.format("{\"op\": \"png\",\"br\": \"%s\"}", Utils.jsonEncoder(bridgeId));
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_BRIDGE_PING);
        httpRequest.setUri(String.format("%s/api/sys/command", baseUrl));
        httpRequest.setBody(body);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void submitBridgeLogwithConsent() {
        // There are no format arguments, so the result is just {"op": "log"}.
        String requestBody = String.format("{\"op\": \"log\"}");
        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.SUBMIT_BRIDGE_LOG);
        httpRequest.setUri(String.format("%s/api/sys/command", baseUrl));
        httpRequest.setBody(requestBody);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void sendEvent(short eventType, short status) {
        // Unlike sendEvent(String), this neither depends on nor clears a child subscription.
        Response msgResponse = new Response();
        msgResponse.setEventType(eventType);
        msgResponse.setEventStatus(status);
        configHandler.handleMessage(null, msgResponse);
    }

    public void logWithConsent(String jsonLog) {
        // Only the local log line is shortened: a 1500-char string logs its first 999 chars, while
        // the request body below carries all 1500.
        if (jsonLog.length()>1000){
            LAP.log(TAG, "log", "logJson=%s", jsonLog.substring(0, 999));
        }else {
            LAP.log(TAG, "log", "logJson=%s", jsonLog);
        }

        Request httpRequest = new Request();
        httpRequest.setEventType(EventManager.HTTP_LOG);
        httpRequest.setUri(String.format("%s/api/log?ns=android", baseUrl));
        httpRequest.setBody(jsonLog);
        httpTransportManager.sendRequest(httpRequest, configHandler);
    }

    public void updateBrownieConfig(){
        // Reads the stored appconfig row and parses it into the AppDataModerator returned by
        // getInstance(null), not into the field.
        AppConfigData appConfigData = ApplicationManager.getInstance().getAppDBHelper().findConfig("appconfig");
        AppDataModerator appDataModerator = AppDataModerator.getInstance(null);
        if(appConfigData != null)  appDataModerator.parseAppConfig(appConfigData.get_json_config_value());

       // The completion event goes out even when no stored config was found.
       Response msgResponse = new Response();
       msgResponse.setEventType(EventManager.APP_CONFIG_CHANGE_COMPLETE);
       msgResponse.setEventStatus(EventManager.EVENT_COMPLETED);
       configHandler.handleMessage(null, msgResponse);
    }

    public void sendAccountInfoEvent() {
        Response msgResponse = new Response();
        msgResponse.setEventType(EventManager.GET_ACCOUNT_INFO);
        msgResponse.setEventStatus(EventManager.EVENT_COMPLETED);
        configHandler.handleMessage(null, msgResponse);
    }

    public void acceptPolicy(String[] policies){
        // Arrays.toString adds no quotes, so each element must already be a JSON value: elements 7
        // and 9 give {"policies" : [7, 9]}.
        String body = String.format("{\"policies\" : %s}", Arrays.toString(policies));
        Request request = new Request();
        request.setEventType(EventManager.ACCEPT_PRIVACY_POLICY);
        request.setUri(String.format("%s/api/accept", baseUrl));
        request.setBody(body);
        httpTransportManager.sendRequest(request, configHandler);
    }

    public void submitBridgeLog() {
        submitBridgeLogwithConsent();
    }

    public void sendRequest(Request request) {
        // A null request is ignored; otherwise its body is logged and it is sent with
        // configHandler as receiver, like every other request here.
        if(request != null){
            LAP.log(TAG, "sendRequest", request.getBody());
            httpTransportManager.sendRequest(request, configHandler);
        }
    }

    /**
     * Turns later changes of a watched value into events of one fixed type, sent through
     * EventManager rather than configHandler.
     */
    public static class LastEventChangeListener implements ValueEventListener {
        private boolean isChanged = false;
        /**
         * Static nested class, so this is its own field, separate from the outer mEvent.
         */
        private short mEvent;

        public LastEventChangeListener(short event) {
            isChanged = false;
            mEvent = event;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The first callback delivers the current value; only later ones are real changes
            if (isChanged == false) {
                isChanged = true;
                return;
            }

            // A snapshot with no children sends nothing, and neither does one that maps to a null
            // EventInfo.
            if (dataSnapshot.hasChildren()) {
                EventInfo info = dataSnapshot.getValue(EventInfo.class);
                if (info == null) {
                    return;
                }
                JsonObject extraJson = new JsonObject();
                // The extra JSON carries the button from EventInfo and a fixed state of 2, e.g.
                // {"data":"<btn>","state":2}.
                extraJson.addProperty("data", info.getBtn());
                extraJson.addProperty("state", 2);

                Response msgResponse = new Response();
                msgResponse.setExtra(extraJson.toString());
                msgResponse.setEventType(mEvent);
                msgResponse.setEventStatus(EventManager.EVENT_COMPLETED);
                EventManager.getInstance().sendEvent(mEvent, EventManager.EVENT_COMPLETED, null, msgResponse, null);
            }
        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            // After a cancel, the next callback is again treated as the initial value and skipped.
            isChanged = false;
        }

    }

    public void subscribeLastEventChange(ValueEventListener valueEventListener) {
        // Each call replaces the stored reference, so unSubscribeLastEventChange acts on the most
        // recent one; the same listener object goes to both calls.
        firebaseValueChange = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(String.format("%s/cfg/app/lastEvent", firebaseUri));
        firebaseValueChange.addValueEventListener(valueEventListener);
    }

    public void unSubscribeLastEventChange(ValueEventListener valueEventListener) {
        // Does nothing if no subscription was made or the listener is null.
        if(firebaseValueChange != null && valueEventListener != null){
            firebaseValueChange.removeEventListener(valueEventListener);
        }
    }
}
