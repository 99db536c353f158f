/*
 * Holds the app's parsed configuration, system gateway data, logs, error info and the latest
 * device discovery result in one process-wide instance, and hands out views of them to the rest of
 * the app. A config arrives as a map or a JSON string and Gson turns it into an App model, using
 * custom Instruction and Ingredient adapters. The map form also queues a database save and then
 * fires a config-change event. Ingredients are merged lazily from every configured gateway. The
 * inner DiscoveryAdapter turns discovery callbacks into a DeviceDiscoveryResult and reports
 * progress to a DiscoveryHandler, and serializeDiscoveredDevices filters that result into JSON.
 * Most accessors are synchronized on the instance, so app, ingredients and the id flag change
 * under one lock.
 */
package com.jalnovia.brownie.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.AppConfigData;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.Alert;
import com.jalnovia.brownie.data.model.App;
import com.jalnovia.brownie.data.model.AppConfig;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.DeviceDiscoveryResult;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.GatewayData;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.data.model.Logs;
import com.jalnovia.brownie.data.model.OldPopButton;
import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.data.model.Recipe;
import com.jalnovia.brownie.data.model.State;
import com.jalnovia.brownie.data.model.User;
import com.jalnovia.brownie.discovery.DiscoveryHandler;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.harmony.discovery.listener.IDiscoveredDeviceListener;
import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.AbstractGroup;
import com.jalnovia.harmony.discovery.model.AbstractScene;
import com.jalnovia.harmony.discovery.model.HueGateway;
import com.jalnovia.harmony.discovery.model.HunterDouglasGateway;
import com.jalnovia.harmony.discovery.model.LifxGateway;
import com.jalnovia.harmony.discovery.model.OsramGateway;
import com.jalnovia.harmony.discovery.model.ScanResult;
import com.jalnovia.harmony.discovery.model.SonosGateway;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.JXPathContext;

/**
 * AppDataModerator - Mediates the data interaction between the different layers.
 * <p/>
 * Parse the incoming and gather the intended outgoing data in the agreed schema.
 */
public class AppDataModerator {
    private static final String TAG = "AppDataModerator";
    /**
     * Shared instance; null until getInstance(Context) first runs, and null again after
     * clearInstance.
     */
    private static AppDataModerator instance  = null;
    private ArrayList<Alert> alerts;
    private HashMap<String, Ingredient> ingredients;
    private com.jalnovia.brownie.data.model.System sys;
    private Logs logs;
    private com.jalnovia.brownie.data.model.Error err;
    private App app;
    private AppConfig appConfig;
    private User user;
    private DeviceDiscoveryResult deviceDiscoveryResult;
    private String supportedGatewayForHunterDouglas;

    private DatabaseManager databaseManager;

    /**
     * Private, so instances are only created through getInstance(Context).
     */
    private AppDataModerator(Context context){
        databaseManager = DatabaseManager.getInstance(context);
    }

    /**
     * Builds the instance on the first call only; later calls ignore the context and return the
     * existing object. The class-level lock stops two concurrent first calls from creating two
     * instances.
     */
    public static synchronized AppDataModerator getInstance(Context context){
        if(instance== null){
            instance = new AppDataModerator(context);
        }
        return instance;
    }
    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static synchronized AppDataModerator getInstance(){
        return instance;
    }

    /**
     * The map is first written out as JSON and then read back as App, so one JSON string serves
     * both the Gson adapters and the database save.
     */
    public void parseAppConfig(Map<String, Object> data) {
        synchronized (this) {
            // Use Gson API for this parsing
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Instruction.class, new InstructionAdapter());
            gson.registerTypeAdapter(Ingredient.class, new IngredientAdapter());

            Gson gsonObj = gson.serializeNulls().create();
            // serializeNulls keeps null-valued map entries as explicit nulls in the JSON that gets
            // saved.
            String json = gsonObj.toJson(data);

            //Db Helper function saves the config into database
            saveConfigInDBHelper(json);

            app = gsonObj.fromJson(json, App.class);
            // Dropping the cached ingredients makes the next getIngredients rebuild them from the
            // new App's gateways.
            ingredients = null;
            //Identify all ingredients has been assigned with the id from gateway object
            isIngredientsIdComputed = false;
        }

        ApplicationManager appManager = ApplicationManager.getInstance();
        if (appManager.getEventManager() != null) {
            // Sent only after app is replaced and the lock is left, so listeners reading the
            // config see the new one and can take the lock.
            appManager.getEventManager().sendEvent(EventManager.APP_CONFIG_CHANGE_INTERNAL, EventManager.EVENT_COMPLETED, null, null, null);
        }
    }

    //Save the config data in database
    private void saveConfigInDBHelper(final String jsonConfig) {
        // The write is posted to the main looper about 100 ms later, so it runs after this method
        // has returned, on the main thread, and the caller never sees whether it succeeded.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Store the config string in to db
                AppConfigData obj = new AppConfigData("appconfig", jsonConfig);
                ApplicationManager.getInstance().getAppDBHelper().addConfig(obj);
            }
        }, 100);

    }

    /**
     * Does the same parse as the map overload, but saves nothing to the database and sends no
     * change event.
     */
    public synchronized void parseAppConfig(String jsonConfig) {
        // Use Gson API for this parsing
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(Instruction.class, new InstructionAdapter());
        gson.registerTypeAdapter(Ingredient.class, new IngredientAdapter());

        Gson gsonObj = gson.serializeNulls().create();
        app = gsonObj.fromJson(jsonConfig, App.class);
        ingredients = null;
        //Identify all ingredients has been assigned with the id from gateway object
        isIngredientsIdComputed = false;

    }

    /**
     * The parsed System feeds getGatewayDatas and, through it, DiscoveryAdapter.getGateways.
     */
    public synchronized void parseSysConfig(Map<String, Object> data){
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(data);
        sys = gson.fromJson(json, com.jalnovia.brownie.data.model.System.class);
    }
    public synchronized void parseSysConfig(String jsonConfig) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        sys = gson.fromJson(jsonConfig, com.jalnovia.brownie.data.model.System.class);
    }

    //Keeps at most one authorized hue bridge and drops harmony and unsupported HD gateways before serializing
    public synchronized String serializeDiscoveredDevices() {

        // Uses plain Gson without serializeNulls, so null fields are left out of the returned
        // JSON.
        Gson gson  = new GsonBuilder().create();
        String key = null;

        // First pass over data. Hue entries without data or without a token are removed, and key
        // keeps the udn of the last tokened hue entry seen. Example: hue A with a token, hue B
        // with no token and lifx C gives B removed and key = A. If two hue entries hold tokens,
        // the one iterated later wins.
        if(deviceDiscoveryResult.getData() != null) {
            Iterator<Map.Entry<String, GatewayData>> it2 = deviceDiscoveryResult.getData().entrySet().iterator();
            //find if there is any hue bridge has been authorized already, if found remember the corresponding key value
            while (it2.hasNext()) {
                Map.Entry<String, GatewayData> entry = it2.next();
                GatewayData gw = entry.getValue();
                if ("hue".equals(gw.getPlugin())) {
                    if(gw.getData() == null){
                        //discard all Hue gateways which data is null
                        it2.remove();
                        continue;
                    }
                    if(!gw.getData().containsKey("token")) {
                        //remove hue gateway which has no token
                        it2.remove();
                        continue;
                    }
                    key  = entry.getKey();
                }else if("harmony".equals(gw.getPlugin())){
                    if(gw.getData() == null){
                        //discard all Harmony gateways which data is null
                        it2.remove();
                        continue;
                    }
                }
            }
        }

        // Second pass over gateways. Example: hue A, hue D, harmony H, and hdoug X and Y, with key
        // = A and the supported id "x": D, H and Y are removed, and X stays because its id matches
        // case-insensitively. The hue check is case-sensitive, while the harmony and hdoug checks
        // ignore case.
        if(deviceDiscoveryResult.getGateways() != null) {
            Iterator<Map.Entry<String, com.jalnovia.brownie.data.model.Gateway>> it = deviceDiscoveryResult.getGateways().entrySet().iterator();
            //if single Hue is already authorized, then discard all the others bridges
            while (it.hasNext()) {
                Map.Entry<String, Gateway> entry = it.next();
                Gateway gw = entry.getValue();

                //will return only one authorized hue gateway
                if ("hue".equals(gw.getPlugin())) {
                    if(key == null){
                        it.remove();
                    }else if(!key.equals(entry.getKey())){
                        it.remove();
                    }
                } else if("harmony".equalsIgnoreCase(gw.getPlugin())) {
                    //remove Harmony Gateways
                    it.remove();
                } else if("hdoug".equalsIgnoreCase(gw.getPlugin())) {
                    // remove every HD gateway other than the supported one
                    if (TextUtils.isEmpty(supportedGatewayForHunterDouglas)
                            || !entry.getKey().equalsIgnoreCase(supportedGatewayForHunterDouglas)) {
                        it.remove();
                    }
                }
            }
        }

        // Both passes remove entries from the stored result itself, so later readers of
        // getDeviceDiscoveryResult see the filtered maps too.
        return gson.toJson(deviceDiscoveryResult);
    }

    public synchronized void setApp(String app) {

    }

    /**
     * Returns the live App, which is null before any config has been parsed.
     */
    public synchronized App getApp() {
        return app;
    }

    public synchronized void setApp(App app) {
        this.app = app;
    }



    public synchronized ArrayList<Alert> getAlerts(String filter) {
        return alerts;
    }



    /**
     * Returns null while no config has been parsed.
     */
    public synchronized HashMap<String, PopButton> getButtons() {
        if (app != null) {
            return app.getButtons();
        } else {
            return null;
        }
    }

    public synchronized HashMap<String, OldPopButton> getOldButtons() {
        if (app != null) {
            return app.getOldButtons();
        } else {
            return null;
        }
    }



    /**
     * Call only after a config has been parsed, because app is read directly here.
     */
    public synchronized OldPopButton getOldButton(String buttonId) {
        if (app.getOldButtons() != null) {
            return app.getOldButtons().get(buttonId);
        } else {
            return null;
        }
    }



    public synchronized HashMap<String, Bridge> getBridges() {
        if (app != null) {
            return app.getBridges();
        } else {
            return null;
        }

    }

    public synchronized Bridge getBridge(String macId) {
        if (app.getBridges() != null) {
            return app.getBridges().get(macId);
        } else {
            return null;
        }
    }

    public synchronized void addBridge(Bridge bridge) {

    }

    public synchronized PopButton getButton(String buttonId) {
        if (app.getButtons() != null) {
            return app.getButtons().get(buttonId);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the button or its recipe map is missing; otherwise it looks the recipe up
     * by its id.
     */
    public synchronized Recipe getRecipe(String buttonId, String recipeID) {
        PopButton popButton = getButton(buttonId);
        if(popButton == null){
            return null;
        }
        if ( popButton.getRecipes() == null){
            return null;
        }
        return getButton(buttonId).getRecipes().get(recipeID);
    }

    public synchronized void addRecipe(String buttonId, String recipeID, Recipe recipe) {

    }

 //Initialize Ingredient Id
  private boolean isIngredientsIdComputed = false;
  /**
   * The flag is true once each cached ingredient's id has been set to its map key; every
   * replacement or clearing of the cache resets it. The loop runs at most once per cache, and the
   * flag is set even when ingredients is null. Example: {"i7": ing} leaves ing.getId() returning
   * "i7".
   */
  private void initializeIngredientId(){
	  if(isIngredientsIdComputed){
          return;
      }
	  if(ingredients != null){
        Set<String> keySet = ingredients.keySet();
	    for(String key: keySet){
	      if(ingredients.get(key) != null){
	        ingredients.get(key).setId(key);
	      }
	    }
	  }
      isIngredientsIdComputed = true;
  }

    /**
     * Builds the merged map once and then serves the cache. Each ingredient is first tagged with
     * the key of the gateway that owns it. putAll lets a later gateway overwrite an earlier one's
     * ingredient under the same key, and HashMap iteration order decides which is later. The
     * merged map holds the same Ingredient objects as App, so the id and gateway tags also show
     * through App.
     */
    public synchronized HashMap<String, Ingredient> getIngredients() {
        if(ingredients == null){
            ingredients = new HashMap<String, Ingredient>();
        
        if(app != null){
            HashMap<String, Gateway> gateways = app.getGateways();
            if(gateways != null){
                Set<String> keyset = gateways.keySet();
                for (String key : keyset) {
                	Gateway gateway = gateways.get(key); 
                    HashMap<String, Ingredient> ingredientValues = gateway.getIngredients();
                    if(ingredientValues != null){
                      Collection<Ingredient> ingredientsCollection = ingredientValues.values();
                      for (Ingredient ingredient : ingredientsCollection) {
                        if(ingredient != null){
                          ingredient.setGatewayId(key);
                        }
                      }
            			ingredients.putAll(ingredientValues);
                    }
                }
            }
            
        }
        }
        // Sets ids after the build, and also on maps installed through addIngredients.
        if(!isIngredientsIdComputed){
          initializeIngredientId();  
        }
        return ingredients;
    }

    /**
     * Makes sure the cache is built and ids are set, then looks the id up; an unknown id gives
     * null.
     */
    public synchronized Ingredient getIngredientFromId(String id){
        if(ingredients == null){
            getIngredients();
        }
        if(!isIngredientsIdComputed){
            initializeIngredientId();
        }
        return  ingredients.get(id);
    }

    /**
     * Replaces the whole cache with the caller's map and clears the flag so ids are rewritten on
     * the next read. While this map is non-null, getIngredients does not rebuild from App.
     */
    public synchronized void addIngredients(HashMap<String, Ingredient> ingredients) {
        this.ingredients = ingredients;
        if(isIngredientsIdComputed) {
            isIngredientsIdComputed = false;
        }
    }

    /**
     * Returns App's live gateway map; requires a parsed config.
     */
    public synchronized HashMap<String, Gateway> getGateways() {
        return app.getGateways();

    }

    public synchronized void addGateways(ArrayList<Gateway> gateways) {
    }

    /**
     * Returns null until a system config has been parsed.
     */
    public synchronized HashMap<String, GatewayData> getGatewayDatas(){
        if(sys == null) return null;
        return sys.getGws();
    }

    public synchronized AppConfig getAppConfig() {
        return appConfig;
    }

    public synchronized void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Reads the user from the parsed App; null before any parse.
     */
    public synchronized User getUser() {

        if (app != null) {
            return app.getUser();
        }
        return null;
    }

    public synchronized void setUser(User user) {
        this.user = user;
    }

    public synchronized State buildState(String mapID,
                                         HashMap<String, Object> newValue) {
        return null;
    }

    /**
     * Returns the live result, which serializeDiscoveredDevices and onPairingSuccessful change in
     * place.
     */
    public DeviceDiscoveryResult getDeviceDiscoveryResult() {
        return deviceDiscoveryResult;
    }

    public void setDeviceDiscoveryResult(
            DeviceDiscoveryResult deviceDiscoveryResult) {
        this.deviceDiscoveryResult = deviceDiscoveryResult;
    }
    /**
     * Inner class, so its callbacks read and write the enclosing instance's app and
     * deviceDiscoveryResult. Set a handler through setDiscoveryHandler before scanning, because
     * the scan and pairing callbacks call it directly.
     */
    public class DiscoveryAdapter implements IDiscoveredDeviceListener{

        private DiscoveryHandler discoveryHandler;

        /**
         * Instances come only from getDiscoveryAdapter.
         */
        private DiscoveryAdapter() {
        }

        public void setDiscoveryHandler(DiscoveryHandler discoveryHandler){
		  this.discoveryHandler = discoveryHandler;
	    }

        
        @Override
        public void onGroupsDiscovered(AbstractGroup group) {
            
        }

        @Override
        public void onSceneDiscovered(AbstractScene scene) {
            
        }

        @Override
        public void onGatewayDiscovered(final AbstractGateway g) {

            // Each device is wrapped in an anonymous Ingredient whose name is read from the device
            // on every call. One in-progress HA_DEVICE_DISCOVERED response is sent per device, and
            // nothing is sent when no handler is set.
            Ingredient ing;
            if(g != null) {
                 ArrayList<AbstractDevice> devs =  g.getDevices();
                if(devs != null) {
                    for (final AbstractDevice dev : devs) {
                        ing = new Ingredient() {
                            @Override
                            public String getName() {
                                return dev.getName();
                            }
                        };
                        if (discoveryHandler != null) {
                            Response response = new Response();
                            response.setEventType(EventManager.HA_DEVICE_DISCOVERED);
                            response.setEventStatus(EventManager.EVENT_IN_PROGRESS);
                            response.setExtra(ing);
                            discoveryHandler.handleMessage(null, response);
                        }
                    }
                }
            }

        }
        
        @Override
        public synchronized void onDeviceDiscovered(final AbstractDevice device) {
        }

        @Override
        public void onScanComplete(final ArrayList<ScanResult> devDiscResultlist) {
            HashMap<String, com.jalnovia.brownie.data.model.Gateway> gateways = null;
            HashMap<String, GatewayData> datas = null;

            LAP.log(TAG, "DiscoveryAdapter", "Scanning Completed");
            // A null or empty list is reported as EVENT_TIMEOUT, and the previous discovery result
            // stays as it was.
            if(devDiscResultlist == null || devDiscResultlist.size() == 0){
                LAP.error(TAG, "onScanComplete", "E0012", "No device found in scan result");
                Response response = new Response();
                response.setEventType(EventManager.HA_DISCOVERY_COMPLETE);
                response.setEventStatus(EventManager.EVENT_TIMEOUT);
                discoveryHandler.handleMessage(null, response);
                return;
            }

            gateways = new HashMap<String, com.jalnovia.brownie.data.model.Gateway>();
            datas = new HashMap<String, GatewayData>();

            // Context over the configured gateways, passed to Gateway.copy; null when no config or
            // no gateways are present.
            JXPathContext jxpContext = null;
            if(app != null) {
                if(app.getGateways() != null) {
                    jxpContext = JXPathContext.newContext(app.getGateways());
                }
            }
            for(ScanResult result :  devDiscResultlist) {
                ArrayList<AbstractGateway> devDiscgateways =  result.getGateways();
                for(AbstractGateway devDiscgateway : devDiscgateways) {
                    LAP.log(TAG, "onScanComplete", "gateway=" + devDiscgateway);
                    // Hue gateways are always kept; other plugins need at least one device.
                    // Example: lifx with an empty device list is skipped, while hue with null
                    // devices is kept.
                    boolean fetchDevices = "hue".equals(devDiscgateway.getPlugin()) ? true : (devDiscgateway.getDevices() != null && devDiscgateway.getDevices().size() > 0 ? true : false);

                    if(fetchDevices) {
                        com.jalnovia.brownie.data.model.Gateway gateway = new Gateway();
                        // A Gateway is stored only when copy returns true, but its GatewayData is
                        // stored regardless, so data can hold udns that gateways lacks. Both maps
                        // are keyed by udn, so a udn that repeats across results keeps the last
                        // one.
                        if(gateway.copy(devDiscgateway, jxpContext)) {
                            gateways.put(devDiscgateway.getUdn(), gateway);
                        }

                        GatewayData gatewayData = new GatewayData();
                        gatewayData.copy(devDiscgateway);
                        datas.put(devDiscgateway.getUdn(), gatewayData);
                    }
                }

            }

            // Each completed scan replaces the previous result as a whole.
            deviceDiscoveryResult = new DeviceDiscoveryResult();
            deviceDiscoveryResult.setData(datas);
            deviceDiscoveryResult.setGateways(gateways);

            setDeviceDiscoveryResult(deviceDiscoveryResult);

            Response response = new Response();
            response.setEventType(EventManager.HA_DISCOVERY_COMPLETE);
            response.setEventStatus(EventManager.EVENT_COMPLETED);

            discoveryHandler.handleMessage(null, response);
        }
        @Override
        public void onPairingTimeout() {
        	// Reports the timeout only; the discovery result is not touched.
        	LAP.error(TAG, "onPairingTimeout", "E0013", "No Hue Pairing Timeout");
        	Response response = new Response();
        	response.setEventType(EventManager.HUE_PAIRING_TIMEDOUT);
            response.setEventStatus(EventManager.EVENT_COMPLETED);
            discoveryHandler.handleMessage(null, response);
            
        }

        @Override
        public void onPairingSuccessful(AbstractGateway gateway) {
            LAP.log(TAG, "onPairingSuccessful", "in");

            // Updates the entries stored under the paired udn in place. The udn must be present in
            // the data map if it exists; a missing gateway entry is skipped.
            String udn = gateway.getUdn();
            
            // Copy the paired gateway's data into the discovery result
            if (deviceDiscoveryResult != null) {
            	
                // Pairing updates the existing entries under the paired udn rather than adding new
                // ones.
                HashMap<String, com.jalnovia.brownie.data.model.Gateway> gateways = deviceDiscoveryResult.getGateways();
                HashMap<String, GatewayData> datas = deviceDiscoveryResult.getData();
                
                if (gateways != null && gateways.get(udn) != null) {
                	 // Copies with a null JXPath context, unlike the scan path, which passes the
                	 // configured gateways.
                	 gateways.get(udn).copy(gateway, null);
                }
                if (datas != null) {
                	 datas.get(udn).copy(gateway);
                }
            }
            Response response = new Response();
            response.setEventType(EventManager.HUE_PAIRING_SUCCESSFUL);
            response.setEventStatus(EventManager.EVENT_COMPLETED);
            discoveryHandler.handleMessage(null, response);
        }

        @Override
        public void onPairingFailed(AbstractGateway gateway) {
            // Reports the failure only; the discovery result is not touched.
            Response response = new Response();
            response.setEventType(EventManager.HUE_PAIRING_FAILED);
            response.setEventStatus(EventManager.EVENT_COMPLETED);
            discoveryHandler.handleMessage(null, response);
        }

        /**
         * Rebuilds discovery gateways from the system config's gateway data. Returns null when
         * that data is missing or empty. Unknown plugins are skipped, so the list can be shorter
         * than the map. Example: hue, lifx and "foo" entries give two gateways. Only hue gets a
         * token and an IP.
         */
        public ArrayList<AbstractGateway> getGateways() {
            HashMap<String, GatewayData> datas =  getGatewayDatas();
            ArrayList<AbstractGateway> gateways = null;
            if(datas == null || datas.size() == 0) return gateways;
            // The last scan result is dropped here, so onPairingSuccessful has nothing to update
            // until the next onScanComplete.
            deviceDiscoveryResult = null;
            gateways = new ArrayList<AbstractGateway>(datas.size());
            for(GatewayData data : datas.values()){
                String plugin = data.getPlugin();
                AbstractGateway gateway = null;
                if("hue".equals(plugin)){
                    gateway = new HueGateway();
                    ((HueGateway)gateway).setToken(data.getToken());
                    gateway.setIp(data.getIp());
                }else if("lifx".equals(plugin)){
                    gateway = new LifxGateway();
                }else if("sonos".equals(plugin)){
                    gateway = new SonosGateway();
                }else if("hdoug".equals(plugin)) {
                    gateway = new HunterDouglasGateway();
                } else if("lightify".equals(plugin)) {
                    gateway = new OsramGateway();
                } else {
                    continue;
                }

                // Fields shared by all plugin types, copied after the plugin-specific setup.
                gateway.setPlugin(plugin);
                gateway.setUdn(data.getUdn());
                gateway.setPrio(data.getPrio());
                gateway.setData(data.getData());
                gateways.add(gateway);
            }

            return gateways;
        }
            
    }

    // Only the Hunter Douglas gateway with this id is kept when serializing discovered devices
    public void setSupportGatewayIdForHunter(String gatewayID) {
        supportedGatewayForHunterDouglas = gatewayID;
    }

    /**
     * Each call makes a new adapter with its own handler, but all adapters share this instance's
     * discovery state.
     */
    public DiscoveryAdapter getDiscoveryAdapter(){
        return new DiscoveryAdapter();
    }

    /**
     * Builds {"alerts":{id:{"read":1},...}} from the unread log ids. Example: ["a1","a2"] gives
     * {"alerts":{"a1":{"read":1},"a2":{"read":1}}}. When there is no unread list the result is
     * "{}". Requires parseLogInfo to have run.
     */
    public String getAlertsToMarkRead() {
        JsonObject json = new JsonObject();
        ArrayList<String> list = logs.getUnreadLogs();
        if(list != null){
            JsonObject alerts = new JsonObject();
            for(String key : list){
                alerts.add(key,  getAlertsToUpdate());
            }
            json.add("alerts", alerts);
        }
        return json.toString();

    }
    /**
     * Returns a new {"read":1} object on each call.
     */
    private JsonElement getAlertsToUpdate(){
        JsonObject json = new JsonObject();
        json.addProperty("read", 1);
        return json;
    }

    /**
     * Under each configured gateway key it writes the whole merged ingredient map, not only that
     * gateway's ingredients. Example: gateways g1 and g2 with ingredients a and b give
     * {"ingredients":{"g1":{"a":{...},"b":{...}},"g2":{"a":{...},"b":{...}}}}. Without gateways
     * the result is "{}".
     */
    public String getIngredientsToUpdate() {
        JsonObject json = new JsonObject();
        if(getGateways() != null){
            Iterator<String> it = getGateways().keySet().iterator();
            JsonObject gatewayIngredients = new JsonObject();
            while(it.hasNext()){
                gatewayIngredients.add(it.next(), getJsonIngredients());
            }

            json.add("ingredients", gatewayIngredients);

        }
         return json.toString();
    }
    /**
     * The first getIngredients call builds the cache if needed; each ingredient contributes only
     * its hidden flag.
     */
    private JsonElement getJsonIngredients(){
        JsonObject json = new JsonObject();
        if(getIngredients() != null){
            Set<String> ingredients = getIngredients().keySet();
            for(String key : ingredients){
                Ingredient ingredient = getIngredients().get(key);
                JsonObject ingr = new JsonObject();
                ingr.addProperty("hidden", ingredient.getHidden());
                json.add(key, ingr);
            }
        }
        return json;
    }
    /**
     * Only the static reference is cleared; holders of this object can still use it. The next
     * getInstance(Context) builds a fresh instance, and getInstance() returns null until then.
     */
    public void clearInstance(){
        instance = null;
    }

    /**
     * Replaces logs as a whole; getAlertsToMarkRead and getAlert read from it.
     */
    public void parseLogInfo(Map<String, Object> logdata){
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(logdata);
        logs = gson.fromJson(json, Logs.class);
    }
    /**
     * Replaces the stored error info as a whole, using the same map-to-JSON round trip.
     */
    public void parseErrorRef(Map<String, Object> errinfo){
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(errinfo);
        err = gson.fromJson(json, com.jalnovia.brownie.data.model.Error.class);
    }
    public com.jalnovia.brownie.data.model.Error getError(){
        return err;
    }
    public Logs getLogs(){
        return logs;
    }
    /**
     * Delegates to Logs; requires parseLogInfo to have run.
     */
    public Alert getAlert(String id){
        return logs.getAlert(id);
    }
}
