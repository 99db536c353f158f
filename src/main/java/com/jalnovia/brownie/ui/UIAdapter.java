/*
 * Keeps an in-memory, UI-facing copy of the app configuration and answers lookups on it. When a
 * config change arrives through onEventReceived or buildUiConfig, live listeners get
 * onConfigChanged, transform pulls the App from the config manager, and buildUiModel rebuilds the
 * gateway, ingredient, scene, button, old-button and bridge lists. Listeners then get
 * onTransformationComplete, and a completion event is sent. Lookups run path queries through one
 * shared JXPathContext rooted at this object, so a path such as uiButtons resolves through the
 * public getters, and each query declares its variables under the publicSync lock. Recipe and
 * gateway edits go on to the config or discovery manager, and an ignore map in the app config
 * decides which plugins and ingredient types are flagged as ignored.
 */
package com.jalnovia.brownie.ui;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.UIIngredientGsonAdapter;
import com.jalnovia.brownie.data.UIInstructionGsonAdapter;
import com.jalnovia.brownie.data.model.App;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.EventInfo;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.OldPopButton;
import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.data.model.Provision;
import com.jalnovia.brownie.data.model.Scene;
import com.jalnovia.brownie.discovery.DiscoveryManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.model.BrownieButton;
import com.jalnovia.brownie.ui.model.BrownieOldButton;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.model.UIGateway;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIOldButton;
import com.jalnovia.brownie.ui.model.UIRecipe;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;

public class UIAdapter{

    private static final String TAG = "UIAdapter";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one model.
     */
    private static UIAdapter instance = new UIAdapter();
    /**
     * Gateways, ingredients and scenes are created lazily, then cleared and refilled in place by
     * buildUiModel, so a list already handed out by a getter keeps tracking later rebuilds.
     */
    private ArrayList<UIGateway> uiGateways;
    /**
     * Flat list of every gateway's ingredients; each entry is the same object that sits in its
     * gateway's own ingredient list.
     */
    private ArrayList<UIIngredient> uiIngredients;
    /**
     * Full button list, new and "hk" buttons included, replaced by a new list whenever the App
     * supplies a button map; getUiButtons() and any JXPath path starting with uiButtons see only
     * the subset passing isLogiPopButton.
     */
    private ArrayList<UIButton> uiButtons;
    /**
     * Replaced by a new list on each rebuild that supplies an old-button map, kept in map
     * iteration order.
     */
    private ArrayList<UIOldButton> uiOldButtons;
    private ArrayList<UIScene> uiScenes;

    private ArrayList<UIBridge> uiBridges;

    /**
     * Copied from the App on each rebuild and read by their getters without taking the lock.
     */
    private EventInfo lastEvent;
    private Provision provision;

    /**
     * Guards the model lists and the variables declared on jxpathContext; each lookup declares its
     * variables and runs its query inside one synchronized block, so another lookup holding this
     * lock cannot change them in between.
     */
    private final Object publicSync = new Object();
    /**
     * Static and recreated over this instance on each buildUiModel; it is null until the first
     * rebuild, so earlier lookups fail, and those that catch exceptions return null.
     */
    private static JXPathContext jxpathContext;
    /**
     * Held weakly so registering does not keep a listener alive; entries whose referent was
     * collected stay in the list and are skipped when notifying.
     */
    private ArrayList<WeakReference<OnConfigChangedListener>> configChangedListeners;

    private UIAdapter(){
    }

    public static UIAdapter getInstance(){
        return instance;
    }

    /**
     * Starts the same listener notification and rebuild that a completed internal config-change
     * event starts.
     */
    public void buildUiConfig() {
        notifyConfigChanged();
    }

    /**
     * Rebuilds the whole model from app under the lock; app must be non-null. The lists are
     * cleared first because the gateway, ingredient and scene builders only append.
     */
    private void buildUiModel(App app) {
        synchronized (publicSync) {
            if (uiGateways != null) {
                uiGateways.clear();
            }
            if (uiIngredients != null) {
                uiIngredients.clear();
            }
            if (uiButtons != null) {
                uiButtons.clear();
            }
            if (uiOldButtons != null) {
                uiOldButtons.clear();
            }
            if (uiScenes != null) {
                uiScenes.clear();
            }


            if (uiBridges != null) {
                uiBridges.clear();
            }

            // A fresh context is rooted at this object each time; the lookup paths resolve against
            // its getters, so they see the lists built below.
            jxpathContext = JXPathContext.newContext(this);
            // Gateways go first because their builders fill the ingredient and scene lists;
            // buttons, old buttons and bridges do not depend on them.
            buildUiGateways(app.getGateways());
            buildUiButtons(app.getButtons());
            buildOldUiButtons(app.getOldButtons());
            buildUiBridges(app.getBridges());
            lastEvent = app.getLastEvent();
            provision = app.getProvision();
        }
    }

    /**
     * Orders gateways by AppUtils.getName with String.compareTo, so this order is case-sensitive,
     * unlike the ingredient and button orderings below.
     */
    private class GatewayListCompare implements Comparator<UIGateway> {
        @Override
        public int compare(UIGateway g1, UIGateway g2) {
            return AppUtils.getName(g1).compareTo(AppUtils.getName(g2));
        }
    }

    /**
     * Case-insensitive name order, done by comparing upper-cased names; a null name throws.
     */
    private class IngredientListCompare implements Comparator<UIIngredient> {
        @Override
        public int compare(UIIngredient i1, UIIngredient i2) {
            return i1.getName().toUpperCase().compareTo(i2.getName().toUpperCase());
        }
    }

    /**
     * Same upper-case comparison as IngredientListCompare, applied to buttons.
     */
    private class ButtonListCompare implements Comparator<UIButton> {
        @Override
        public int compare(UIButton b1, UIButton b2) {
            return b1.getName().toUpperCase().compareTo(b2.getName().toUpperCase());
        }
    }

    /**
     * Walks the gateway map in HashMap order, making one UIGateway per entry and filling its
     * ingredients and scenes; the gateway list is sorted once, after all entries are added. A null
     * map leaves the lists as buildUiModel cleared them.
     */
    private void buildUiGateways(HashMap<String,Gateway> gateways){
        synchronized (publicSync) {
            if(gateways != null){
                for(String gatewayId : gateways.keySet()) {
                    Gateway g = gateways.get(gatewayId);
                    UIGateway uig = buildUiGateway(gatewayId, g);
                    // A null gateway value yields no UIGateway, so it gets no ingredients or
                    // scenes.
                    if(g != null) {
                        buildUiIngredients(uig, gatewayId, g.getPlugin(), g.getIngredients());
                        buildUiScenes(uig, gatewayId, g.getScenes());
                    }
                }
                if (uiGateways != null) {
                    Collections.sort(uiGateways, new GatewayListCompare());
                }
            }
            LAP.log(TAG,"buildUiGateways","UIGateways: " + uiGateways);
            LAP.log(TAG,"buildUiGateways","UIIngredients: " + uiIngredients);
            LAP.log(TAG,"buildUiGateways","UIScenes: " + uiScenes);

        }
    }




    /**
     * Creates the UIGateway, appends it to uiGateways and returns that same object, so ingredients
     * and scenes added to its lists later are visible through uiGateways. Returns null for a null
     * gateway or when copy throws.
     */
    private UIGateway buildUiGateway(String gatewayId, Gateway g){
        synchronized (publicSync) {
            UIGateway gateway = null;
            if(g != null) {
                if (uiGateways == null) {
                    uiGateways = new ArrayList<>();
                }
                if (g != null) {
                    try {
                        gateway = new UIGateway();
                        // The last argument flags the gateway as ignored only when its plugin maps
                        // to the whole-plugin value 1.0 in the ignore map.
                        gateway.copy(gatewayId, g.getName(), g.getPlugin(), g.getLoc(), g.getMake(), g.getModel(),
                                new ArrayList<UIIngredient>(), new ArrayList<UIScene>(), getInstance().isIgnorePlugin(g.getPlugin()));
                        uiGateways.add(gateway);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return gateway;
            }
            return null;
        }
    }

    /**
     * Adds each non-null ingredient both to the gateway's own list and to the flat uiIngredients
     * list, flagging those the ignore map covers.
     */
    private void buildUiIngredients(UIGateway gateway, String gatewayId, String plugin, HashMap<String,Ingredient> ingredients){
        synchronized (publicSync) {
            if(ingredients != null){
                if (uiIngredients == null) {
                    uiIngredients = new ArrayList<>();
                }
                if(ingredients != null){
                    if (uiIngredients == null) {
                        uiIngredients = new ArrayList<>();
                    }

                    // Any ignore entry for the plugin, whatever its value, turns on the
                    // per-ingredient check; without one, no ingredient of this gateway is flagged.
                    boolean isIgnorePlugin = getInstance().isIgnorePluginWithOutType(gateway.getPlugin());

                    String ingredientId;
                    Ingredient ingredient;
                    for (Iterator<String>  iID = ingredients.keySet().iterator(); iID.hasNext(); ) {
                        ingredientId = iID.next();
                        ingredient = ingredients.get(ingredientId);
                        if(ingredient != null){
                            UIIngredient uiIngredient = null;
                            boolean ignoreIngredient = false;
                            try {
                                uiIngredient = new UIIngredient();
                                if(isIgnorePlugin) {
                                    // Example: with an ignore map {p: {t: x}}, ingredients of
                                    // plugin p and type t are flagged while other types are not;
                                    // with {p: 1.0}, every ingredient of p is flagged.
                                    ignoreIngredient = getInstance().isIgnorePluginWithType(plugin, ingredient.getType());
                                }
                                uiIngredient.copy(gatewayId, ingredientId, plugin, ingredient, ignoreIngredient);
                                gateway.getIngredients().add(uiIngredient);
                                uiIngredients.add(uiIngredient);
                            } catch (Exception e) {
                                // A failing copy drops only this ingredient, and the loop goes on.
                                e.printStackTrace();
                            }
                            if(gateway != null && gateway.getIngredients() != null){
                                // Both lists are re-sorted after every ingredient, so after the
                                // loop the gateway's list, and the flat list across all gateways
                                // built so far, are in upper-case name order.
                                Collections.sort(gateway.getIngredients(), new IngredientListCompare());
                                Collections.sort(uiIngredients, new IngredientListCompare());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds each non-null scene to the gateway's scene list and to the flat uiScenes list; scenes
     * are not sorted, so their order follows map iteration, gateway by gateway.
     */
    private void buildUiScenes(UIGateway gateway, String gatewayId, HashMap<String,Scene> scenes){
        synchronized (publicSync) {
            if(scenes != null){
                if (uiScenes == null) {
                    uiScenes = new ArrayList<>();
                }
                String sceneId;
                Scene scene;
                for (Iterator<String>  iID = scenes.keySet().iterator(); iID.hasNext(); ) {
                    sceneId = iID.next();
                    scene = scenes.get(sceneId);
                    if(scene != null){
                        UIScene uiScene = null;
                        try {
                            uiScene = new UIScene();
                            uiScene.copy(gatewayId, sceneId, scene);
                            gateway.getScenes().add(uiScene);
                            uiScenes.add(uiScene);
                        } catch (Exception e) {
                            // A failing copy skips only this scene.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces uiButtons with a new list built from the map, keeping only buttons with non-null
     * info, then sorts it by upper-case name. A null map keeps the list buildUiModel cleared.
     */
    private void buildUiButtons(HashMap<String,PopButton> buttons){
        synchronized (publicSync) {
            if(buttons != null){
                uiButtons = new ArrayList<>(buttons.size());
                String buttonId;
                PopButton button;
                for (Iterator<String> iID = buttons.keySet().iterator(); iID.hasNext(); ) {
                    buttonId = iID.next();
                    // Each entry becomes a BrownieButton, which saveRecipe, copyRecipe and
                    // getBrownieButton rely on when they cast a query result.
                    UIButton uiButton = new BrownieButton();
                    button = buttons.get(buttonId);
                    if(button != null && button.getInfo() != null) {
                        uiButton.copy(buttonId, button);
                        uiButtons.add(uiButton);
                    } else{
                        LAP.log(TAG,"BuildUIButton", "Empty PopButton");
                    }
                }
                Collections.sort(uiButtons, new ButtonListCompare());
            }
            LAP.log(TAG,"buildUiButtons", "uiButtons: " + uiButtons);
        }
    }

    /**
     * Same filtering as buildUiButtons, into uiOldButtons, but the old buttons stay in map order
     * and are not sorted.
     */
    private void buildOldUiButtons(HashMap<String,OldPopButton> buttons){
        synchronized (publicSync) {
            if(buttons != null){
                uiOldButtons = new ArrayList<>(buttons.size());
                String buttonId;
                OldPopButton button;
                for (Iterator<String> iID = buttons.keySet().iterator(); iID.hasNext(); ) {
                    buttonId = iID.next();
                    UIOldButton uiButton = new BrownieOldButton();
                    button = buttons.get(buttonId);
                    if(button != null && button.getInfo() != null) {
                        uiButton.copy(buttonId, button);
                        uiOldButtons.add(uiButton);
                    }
                }
            }
        }
        LAP.log(TAG,"buildUiButtons", "uiButtons: " + uiButtons);
    }

    /**
     * Keeps only bridges with a non-null name and unit id; a bridge whose copy throws is left out.
     */
    private void buildUiBridges(HashMap<String,Bridge> bridges){
        synchronized (publicSync) {
            if(bridges != null){
                uiBridges = new ArrayList<>(bridges.size());
                String bridgeId;
                Bridge bridge;
                for (Iterator<String> iID = bridges.keySet().iterator(); iID.hasNext(); ) {
                    bridgeId = iID.next();
                    bridge = bridges.get(bridgeId);
                    if(bridge != null && bridge.getName() != null && bridge.getUnitId() != null) {
                        UIBridge uiBridge = null;
                        try {
                            uiBridge = new UIBridge();
                            uiBridge.copy(bridgeId, bridge);
                            uiBridges.add(uiBridge);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            // Written to standard output rather than through LAP.
            System.out.println("uiBridges: " + uiBridges);
        }
    }

    /**
     * Returns the live list, not a copy, creating it if needed; a caller that changes it changes
     * the model, and the caller's later reads happen outside publicSync.
     */
    public ArrayList<UIGateway> getUiGateways(){
        synchronized (publicSync) {
            if(uiGateways == null){
                uiGateways = new ArrayList<>();
            }
            return uiGateways;
        }
    }

    /**
     * Returns the first gateway whose gatewayId equals the argument. JXPath getValue throws when
     * no node matches; that exception is logged and null is returned, as it is before the first
     * rebuild.
     */
    public UIGateway getUiGateway(String gatewayId){
        synchronized (publicSync) {
            UIGateway gateway = null;
            try {
                jxpathContext.getVariables().declareVariable("gatewayId", gatewayId);
                gateway = (UIGateway) jxpathContext.getValue("uiGateways[gatewayId=$gatewayId]");
            } catch (Exception e) {
                LAP.exception(TAG, "getUiGateway", e);
            }

            return gateway;
        }
    }

    public ArrayList<UIIngredient> getUiIngredients(){
        synchronized (publicSync) {
            if(uiIngredients == null){
                uiIngredients = new ArrayList<>();
            }
            return uiIngredients;
        }
    }

    /**
     * Both ids must match, so the same ingredient id under two gateways resolves to the one under
     * gatewayId; no match or a missing context is logged and gives null.
     */
    public UIIngredient getUiIngredient(String gatewayId, String ingredientId){
        synchronized (publicSync) {
            UIIngredient ingredient = null;
            try {
                jxpathContext.getVariables().declareVariable("gatewayId", gatewayId);
                jxpathContext.getVariables().declareVariable("ingredientId", ingredientId);
                ingredient = (UIIngredient) jxpathContext.getValue("uiIngredients[gatewayId=$gatewayId and ingredientId=$ingredientId]");
            } catch (Exception e) {
                LAP.exception(TAG, "getUiIngredient", e);
            }

            return ingredient;
        }
    }

    /**
     * Builds a new list on each call, holding only buttons that pass isLogiPopButton, so adding to
     * or removing from the result leaves uiButtons untouched, though its elements are the model's
     * own objects; JXPath reads the uiButtons property through this method.
     */
    public ArrayList<UIButton> getUiButtons(){
        synchronized (publicSync) {
            ArrayList<UIButton> logiButtons = new ArrayList<>();
            if (uiButtons == null) {
                uiButtons = new ArrayList<>();
            }
           for(UIButton button:uiButtons){
               if(isLogiPopButton(button)){
                    logiButtons.add(button);
               }
           }
           return logiButtons;
        }
    }


    /**
     * true returns the live full list with new and "hk" buttons; false returns the filtered copy
     * from getUiButtons().
     */
    public ArrayList<UIButton> getUiButtons(boolean withHKButtons){
        synchronized (publicSync) {
            if (withHKButtons) {
                if (uiButtons == null) {
                    uiButtons = new ArrayList<>();
                }
                return uiButtons;
            }
            return getUiButtons();
        }
    }


    public ArrayList<UIOldButton> getUiOldButtons(){
        synchronized (publicSync) {
            if(uiOldButtons == null){
                uiOldButtons = new ArrayList<>();
            }
            return uiOldButtons;
        }
    }


    /**
     * Tries the filtered uiButtons path first; when that throws, on no match or before the first
     * rebuild, it scans the full list, so new and "hk" buttons are still found here though the
     * query cannot see them. A null id returns null at once.
     */
    public UIButton getUiButton(String buttonId){
        synchronized (publicSync) {
            UIButton button = null;
            LAP.log(TAG,"getUiButton", "buttonId : " + buttonId);
            if (buttonId == null) {
                return button;
            }
            try {
                jxpathContext.getVariables().declareVariable("buttonId", buttonId);
                button = (UIButton) jxpathContext.getValue("uiButtons[buttonId=$buttonId]");
            } catch (Exception e) {
                LAP.exception(TAG, "getUiButton", e);

                for (UIButton uiButton : getUiButtons(true)) {
                    if (uiButton != null && buttonId.equals(uiButton.getButtonId()))
                        return uiButton;
                }

            }
            return button;
        }
    }

    /**
     * Same lookup pattern as getUiGateway, keyed on bridgeId; gives null on no match or failure.
     */
    public UIBridge getUiBridge(String bridgeId){
        synchronized (publicSync) {
            UIBridge bridge = null;
            try {
                jxpathContext.getVariables().declareVariable("bridgeId", bridgeId);
                bridge = (UIBridge) jxpathContext.getValue("uiBridges[bridgeId=$bridgeId]");
            } catch (Exception e) {
                LAP.exception(TAG, "getUiBridge", e);
            }

            return bridge;
        }
    }

    public ArrayList<UIBridge> getUiBridges(){
        synchronized (publicSync) {
            if(uiBridges == null){
                uiBridges = new ArrayList<>();
            }
            return uiBridges;
        }
    }

    public ArrayList<UIScene> getUiScenes(){
        synchronized (publicSync) {
            if(uiScenes == null){
                uiScenes = new ArrayList<>();
            }
            return uiScenes;
        }
    }

    /**
     * Unlike the other single lookups, this one catches nothing, so no match or a null context
     * reaches the caller as an exception.
     */
    public UIScene getUiScene(String sceneId){
        synchronized (publicSync) {
            jxpathContext.getVariables().declareVariable("sceneId", sceneId);
            return (UIScene) jxpathContext.getValue("uiScenes[sceneId=$sceneId]");
        }
    }

    /**
     * Returns a JXPath iterator over the scenes of gatewayId; when nothing matches, the iterator
     * is empty rather than an exception.
     */
    public Iterator<UIScene> getUiScenes(String gatewayId){
        synchronized (publicSync) {
            jxpathContext.getVariables().declareVariable("gatewayId", gatewayId);
            return jxpathContext.iterate("uiScenes[gatewayId=$gatewayId]");
        }
    }

    /**
     * Selects scenes with at least one definitions entry carrying both ids.
     */
    public Iterator<UIScene> getUiScenes(String gatewayId, String ingredientId){
        synchronized (publicSync) {
            jxpathContext.getVariables().declareVariable("gatewayId", gatewayId);
            jxpathContext.getVariables().declareVariable("ingredientId", ingredientId);
            return jxpathContext.iterate("uiScenes[definitions[gatewayId=$gatewayId and ingredientId=$ingredientId]]");
        }
    }

    public EventInfo getLastEvent(){
        return this.lastEvent;
    }

    public Provision getProvision(){
        return this.provision;
    }
    /**
     * Hands out the shared context without taking publicSync; variables declared on it are the
     * same ones the lookups set.
     */
    public static JXPathContext getJXPathContext(){
        return jxpathContext;
    }

    public UIInstruction getInstructions(String buttonId, String buttonEvent, String gatewayId, String ingredientId){
        synchronized (publicSync) {

            jxpathContext.getVariables().declareVariable("buttonId", buttonId);
            jxpathContext.getVariables().declareVariable("buttonEvent", buttonEvent);
            jxpathContext.getVariables().declareVariable("gatewayId", gatewayId);
            jxpathContext.getVariables().declareVariable("ingredientId", ingredientId);

            // The expression takes the first instruction whose grp holds an entry matching both
            // ids, among recipes named buttonEvent on the button with id $buttonId, if it is
            // visible to getUiButtons(). For a map, @name selects the entry by its key.
            UIInstruction instruction = (UIInstruction) jxpathContext.getValue("uiButtons[buttonId=$buttonId]/recipes[@name=$buttonEvent]/ins[grp[gatewayId=$gatewayId and ingredientId=$ingredientId]]");

            // toJson wraps even this single instruction under a "recipes" key, and a null result
            // logs as {"recipes" : null }.
            LAP.log(TAG, "getInstructions", "Instruction: " + toJson(instruction));

            return instruction;
        }
    }

    /**
     * Replaces the first element of the full uiButtons list whose id equals buttonId and reports
     * whether that happened; a null id, a null or empty list, or no match returns false. Unlike
     * the query lookups, it scans the unfiltered list.
     */
    public boolean updateButton(String buttonId, UIButton button){
        synchronized (publicSync) {
            int size = this.uiButtons != null ? this.uiButtons.size() : 0;
            boolean buttonUpdated = false;
            for (int r = 0; r < size; r++) {
                if (buttonId != null && this.uiButtons.get(r).getButtonId().equals(buttonId)) {
                    this.uiButtons.set(r, button);
                    buttonUpdated = true;
                    break;
                }
            }
            return buttonUpdated;
        }
    }

    /**
     * Drops every recipe of type -1 from the map that getRecipes returns, then sends the rest as
     * JSON to the config manager. The button is found through the filtered uiButtons path and cast
     * to BrownieButton, so it must be a visible button.
     */
    public void saveRecipe(String buttonId){
        synchronized (publicSync) {
            jxpathContext.getVariables().declareVariable("buttonId", buttonId);
            BrownieButton button = (BrownieButton) jxpathContext.getValue("uiButtons[buttonId=$buttonId]");
            HashMap<String, UIRecipe> _recipes = button.getRecipes();
            Iterator<HashMap.Entry<String, UIRecipe>> _iterator =_recipes.entrySet().iterator();
            while (_iterator.hasNext()){
                UIRecipe recipe = _iterator.next().getValue();
                // Removing through the iterator permits deletion while walking the entry set;
                // calling remove on the map here would throw ConcurrentModificationException.
                if(recipe.getType() == -1) _iterator.remove();
            }

            String json = this.toJson(_recipes);

            LAP.log(TAG, "saveRecipe", json);

            ApplicationManager.getInstance().getConfigManager().saveRecipe(buttonId,json);
        }
    }

    /**
     * A local gateway is refreshed by a discovery scan limited to its own plugin; any other
     * gateway by asking the config manager to refresh its id. The context's application context
     * must be a Session, or the cast throws.
     */
    public void refreshGateway(UIGateway gateway, Context context){
        synchronized (publicSync) {
            if (gateway.isLocal()) {
                DiscoveryManager discoveryManager = ApplicationManager.getInstance().getDiscoveryManager();
                ArrayList<String> pugins = new ArrayList<>(1);
                pugins.add(gateway.getPlugin());
                discoveryManager.startScan(pugins, (Session) context.getApplicationContext());
            } else {
                ApplicationManager.getInstance().getConfigManager().refreshGateway(gateway.getGatewayId());
            }
        }
    }
    /**
     * Runs one discovery scan over all the given plugins; unlike refreshGateway, it does not take
     * publicSync.
     */
    public void refreshMultipleLocalGateways(ArrayList<String> pugins, Context context){
        DiscoveryManager discoveryManager = ApplicationManager.getInstance().getDiscoveryManager();
        discoveryManager.startScan(pugins,(Session) context.getApplicationContext());

    }
    /**
     * Passes null as the new value for gatewayId to the config manager; no UI list is changed
     * here.
     */
    public void deleteGateway(String gatewayId){
        ApplicationManager.getInstance().getConfigManager().updateGateway(gatewayId,null);
    }
    public void deleteGateways(String[] gatews){
        ApplicationManager.getInstance().getConfigManager().deleteGateways(gatews);
    }

    public void deleteIngredientOrScene(String gatewayId, String id,String config){
        ApplicationManager.getInstance().getConfigManager().deleteIngredientOrScene(gatewayId,id,config);
    }

    /**
     * Copies recipes from the source button to the target. Only recipes with at least one
     * instruction go into the JSON sent on, yet once one such recipe exists, every source recipe
     * is set on the target. Example: a source with click holding 2 instructions and hold holding
     * none sends JSON with click only, while the target gets both; with no instructions at all,
     * nothing is set or sent.
     */
    public void copyRecipe(String sourceBtnId, String targetBtnId){
        synchronized (publicSync) {
            jxpathContext.getVariables().declareVariable("buttonId", sourceBtnId);
            // Neither query here catches exceptions, so a source or target id that the filtered
            // path cannot find throws out of this method.
            BrownieButton srcButton = (BrownieButton) jxpathContext.getValue("uiButtons[buttonId=$buttonId]");
            jxpathContext.getVariables().declareVariable("buttonId", targetBtnId);
            BrownieButton targetButton = (BrownieButton) jxpathContext.getValue("uiButtons[buttonId=$buttonId]");
            HashMap<String, UIRecipe> _recipes = new HashMap<>();
            // getUiButton falls back to the full list when its query finds nothing; its re-entry
            // into publicSync is allowed because Java monitors are reentrant.
            UIButton uiTargetBtn = getUiButton(targetBtnId);

            if(srcButton.getRecipes()!=null && srcButton.getRecipes().size()>0)
            {
                for(Map.Entry<String, UIRecipe> recipe : srcButton.getRecipes().entrySet()){
                    if(recipe.getValue().getIns()!=null && recipe.getValue().getIns().size()>0){
                        _recipes.put(recipe.getKey(), recipe.getValue());
                    }
                }

                if(_recipes.size()>0){
                    for(Map.Entry<String, UIRecipe> recipe : srcButton.getRecipes().entrySet())
                    {
                        uiTargetBtn.setRecipe(recipe.getKey(), recipe.getValue());
                    }
                    String json = toJson(_recipes);
                    LAP.log(TAG, "copyRecipe", "json=%s", json);
                    ApplicationManager.getInstance().getConfigManager().copyRecipe(targetBtnId, json);
                }
            }
        }
    }

    /**
     * Looks up one recipe by button id and event name, the map key, and logs it as JSON; nothing
     * is sent to the config manager here.
     */
    public void saveRecipe(String buttonId, String buttonEvent){
        synchronized (publicSync) {

            jxpathContext.getVariables().declareVariable("buttonId", buttonId);
            jxpathContext.getVariables().declareVariable("buttonEvent", buttonEvent);
            UIRecipe recipe = (UIRecipe) jxpathContext.getValue("uiButtons[buttonId=$buttonId]/recipes[@name=$buttonEvent]");

            LAP.log(TAG,"saveRecipe", "Save a specific recipe: " + toJson(recipe) );
        }
    }

    /**
     * Serializes any object with the ingredient-list and instruction adapters and wraps the result
     * as {"recipes" : <json> }; for example, a map with the single key click yields {"recipes" :
     * {"click":...} }. The list adapter applies only where the declared type is exactly
     * ArrayList<UIIngredient>.
     */
    private String toJson(Object recipes) {
        GsonBuilder builder = new GsonBuilder();
        TypeToken typeToken = new TypeToken<ArrayList<UIIngredient>>(){};
        builder.registerTypeAdapter(typeToken.getType(), new UIIngredientGsonAdapter());
        builder.registerTypeAdapter(UIInstruction.class, new UIInstructionGsonAdapter());
        Gson gson = builder.create();
        String _json = gson.toJson(recipes);
        return String.format("{\"recipes\" : %s }", _json);
    }

    /**
     * Uses the same adapters as toJson but returns the bare JSON of the App, without the recipes
     * wrapper.
     */
    private String toJsonConfig(App obj) {
        GsonBuilder builder = new GsonBuilder();
        TypeToken typeToken = new TypeToken<ArrayList<UIIngredient>>(){};
        builder.registerTypeAdapter(typeToken.getType(), new UIIngredientGsonAdapter());
        builder.registerTypeAdapter(UIInstruction.class, new UIInstructionGsonAdapter());
        Gson gson = builder.create();
        return gson.toJson(obj);
    }

    /**
     * Only a completed internal config-change event starts a rebuild; other events and statuses
     * are ignored, and the request, response and exception are not read.
     */
    public void onEventReceived(short event, short eventStatus, Request request, Response response, Exception e) {
        if (event == EventManager.APP_CONFIG_CHANGE_INTERNAL && eventStatus == EventManager.EVENT_COMPLETED) {
            notifyConfigChanged();
        }
    }

    /**
     * The list is created on first use; a listener already present, compared by identity, is not
     * added twice.
     */
    public void registerConfigChangedListener(OnConfigChangedListener listener){
        if(configChangedListeners == null){
            configChangedListeners = new ArrayList<>();
        }
        LAP.log(TAG, "registerConfigChangedListener", "addRef: " + listener);

        if(contains(listener) == null) {
            WeakReference listenerRef = new WeakReference(listener);
            LAP.log(TAG, "registerConfigChangedListener", "addRef WeakReference: " + listenerRef);
            configChangedListeners.add(listenerRef);
        }
    }

    /**
     * Linear identity search that returns the reference holding listener, or null; the caller must
     * make sure the list exists.
     */
    private WeakReference<OnConfigChangedListener> contains(OnConfigChangedListener listener){
        for (WeakReference<OnConfigChangedListener> ref : configChangedListeners) {
            if (ref.get() == listener) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Does nothing when no listener was ever registered; otherwise removes the reference holding
     * this listener, if there is one.
     */
    public void unregisterConfigChangedListener(OnConfigChangedListener listener){
        if(configChangedListeners == null || configChangedListeners.size() == 0){
            return;
        }
        WeakReference<OnConfigChangedListener> removeRef = contains(listener);
        LAP.log(TAG, "unregisterConfigChangedListener", "removeRef:" + removeRef);
        if(removeRef != null){
            configChangedListeners.remove(removeRef);
        }
    }

    /**
     * Listeners hear onConfigChanged before the rebuild, so at that point they still see the
     * previous lists.
     */
    private void notifyConfigChanged(){
        if(configChangedListeners != null && configChangedListeners.size() > 0){
            for (WeakReference<OnConfigChangedListener> listener : configChangedListeners) {
                // Listeners are weakly held and may already be collected
                OnConfigChangedListener configListener = listener.get();
                if (configListener != null) {
                    configListener.onConfigChanged();
                }
            }
        }

        // The rebuild and the completion notice run synchronously in this call, on the calling
        // thread, after every live listener has been told.
        transform();
    }

    /**
     * Tells live listeners the new model is ready, then broadcasts APP_CONFIG_CHANGE_COMPLETE
     * through the event manager when one exists.
     */
    private void notifyTransformationComplete(){
        if(configChangedListeners != null && configChangedListeners.size() > 0){
            for (WeakReference<OnConfigChangedListener> listener : configChangedListeners) {
                OnConfigChangedListener configListener = listener.get();
                if (configListener != null) {
                    configListener.onTransformationComplete();
                }
            }
        }

        if(ApplicationManager.getInstance().getEventManager() != null)
            ApplicationManager.getInstance().getEventManager().sendEvent(EventManager.APP_CONFIG_CHANGE_COMPLETE, EventManager.EVENT_COMPLETED, null, null, null);
    }

    /**
     * Reads the current App from the config manager's data moderator; it must be non-null, because
     * buildUiModel reads its parts.
     */
    private void transform() {
        App app = ApplicationManager.getInstance().getConfigManager().getAppDataModerator().getApp();
        buildUiModel(app);
        notifyTransformationComplete();
    }

    // Index of the enabled bridge seen most recently, or -1 if there is none
    public int getLastSeenBridge() {
        synchronized (publicSync) {

            int index = -1;
            if (getUiBridges().size() > 0) {

                // The baseline starts below any lastSeen, so the first enabled bridge always
                // counts. A later enabled bridge counts only if it was seen no earlier than the
                // current baseline.
                long lastSeen = Long.MIN_VALUE;
                int position = -1;
                for (UIBridge uiBridge : getUiBridges()) {
                    position++;
                    long time = uiBridge.getStatus().getLastSeen();
                    // Example: bridges [A enabled, seen 100; B disabled, seen 500; C enabled, seen
                    // 100] give A at index 0 with baseline 100, skip B, then C ties at 100 and
                    // wins with index 2, so ties go to the later bridge. Every bridge's getStatus
                    // must be non-null.
                    if (!uiBridge.isDisabled() && Long.compare(time, lastSeen) >= 0) {
                        index = position;
                        lastSeen = time;
                    }
                }
            }

            return index;
        }
    }

    /**
     * Same query as getUiButton, cast to BrownieButton but without the full-list fallback, so new
     * and "hk" buttons give null.
     */
    public BrownieButton getBrownieButton(String buttonId) {
        synchronized (publicSync) {

            BrownieButton button = null;
            try {
                jxpathContext.getVariables().declareVariable("buttonId", buttonId);
                button = (BrownieButton) jxpathContext.getValue("uiButtons[buttonId=$buttonId]");
            } catch (Exception e) {
                LAP.exception(TAG, "getBrownieButton", e);
            }

            return button;
        }
    }

    /**
     * True as soon as one bridge is not disabled; false for a null or empty list.
     */
    public boolean isBridgeEnable() {
        synchronized (publicSync) {

            boolean isBridgeEnabled = false;
            if (uiBridges != null) {
                for (Iterator<UIBridge> it = uiBridges.iterator(); it.hasNext(); ) {
                    UIBridge uiBridge = it.next();
                    if (uiBridge.isDisabled()) continue;
                    isBridgeEnabled = true;
                    break;
                }
            }
            return isBridgeEnabled;
        }
    }

    /**
     * True when the button, found again by id through getBrownieButton, has at least one recipe
     * with a non-empty instruction list; a button outside the filtered list gives false, and
     * button itself must be non-null.
     */
    public boolean isButtonContainsRecipe(UIButton button) {
        synchronized (publicSync) {

            BrownieButton brownieButton = getBrownieButton(button.getButtonId());
            boolean isButtonContainsRecipe = false;

            HashMap<String, UIRecipe> _recipes = new HashMap<>();
            if (brownieButton != null && brownieButton.getRecipes() != null && brownieButton.getRecipes().size() > 0) {
                for (Map.Entry<String, UIRecipe> recipe : brownieButton.getRecipes().entrySet()) {
                    if (recipe.getValue().getIns() != null && recipe.getValue().getIns().size() > 0) {
                        _recipes.put(recipe.getKey(), recipe.getValue());
                    }
                }

                if (_recipes.size() > 0) {
                    isButtonContainsRecipe = true;
                }
            }

            return isButtonContainsRecipe;
        }
    }

    /**
     * True if some bridge reports isMfi and is not disabled; false for a null or empty list.
     */
    public boolean hasAnyMFiBridges() {
        synchronized (publicSync) {

            if (uiBridges != null) {
                for (Iterator<UIBridge> it = uiBridges.iterator(); it.hasNext(); ) {
                    UIBridge uiBridge = it.next();
                    if (uiBridge.isMfi() && !uiBridge.isDisabled()) return true;
                }
            }
            return false;
        }
    }

    /**
     * A button passes when it is not new and its eco is not "hk" in any letter case; a null eco
     * passes, since equalsIgnoreCase returns false for null.
     */
    private boolean isLogiPopButton(UIButton button){
        return !button.isNew() && !"hk".equalsIgnoreCase(button.getEco());
    }


    /**
     * True only when the ignore map has a key equal to pluginName, ignoring case, whose value
     * equals the Double 1.0; a nested type map for that plugin gives false. An Integer 1 would not
     * match, because equals also compares the boxed type.
     */
    public boolean isIgnorePlugin(String pluginName) {
        if (AppDataModerator.getInstance().getAppConfig() != null && AppDataModerator.getInstance().getAppConfig().getIgnore()!=null) {

            for (Map.Entry<String, Object> plugin : AppDataModerator.getInstance().getAppConfig().getIgnore().entrySet()) {
                if (plugin.getKey().equalsIgnoreCase(pluginName)) {
                    if (plugin.getValue().equals(1.0))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * For a matching plugin key, a value of 1.0 ignores every type, and any other value is read as
     * a map whose keys are ingredient types compared ignoring case. Example: {p: {t: x}} gives
     * true for (p, T) and false for (p, u).
     */
    public boolean isIgnorePluginWithType(String pluginName, String ingredientType) {
        if (AppDataModerator.getInstance().getAppConfig() != null && AppDataModerator.getInstance().getAppConfig().getIgnore()!=null) {

            for (Map.Entry<String, Object> plugin : AppDataModerator.getInstance().getAppConfig().getIgnore().entrySet()) {
                if (plugin.getKey().equalsIgnoreCase(pluginName) && !plugin.getValue().equals(1.0)) {
                    Map<String, String> types = (Map<String, String>) plugin.getValue();
                    for (Map.Entry<String, String> type : types.entrySet()) {
                        if (type.getKey().equalsIgnoreCase(ingredientType))
                            return true;
                    }
                }
                else if (plugin.getKey().equalsIgnoreCase(pluginName) && plugin.getValue().equals(1.0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for any ignore entry whose key equals pluginName, ignoring case, whatever its value;
     * buildUiIngredients uses it to decide whether per-type checks run.
     */
    public boolean isIgnorePluginWithOutType(String pluginName) {
        if (AppDataModerator.getInstance().getAppConfig() != null && AppDataModerator.getInstance().getAppConfig().getIgnore()!=null) {

            for (Map.Entry<String, Object> plugin : AppDataModerator.getInstance().getAppConfig().getIgnore().entrySet()) {
                if (plugin.getKey().equalsIgnoreCase(pluginName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the type against every plugin's type map, whichever plugin it belongs to; any value
     * other than 1.0 must be a map, or the cast throws.
     */
    public boolean isIgnoreType(String type) {
        if (AppDataModerator.getInstance().getAppConfig() != null && AppDataModerator.getInstance().getAppConfig().getIgnore()!=null) {

            for (Map.Entry<String, Object> plugin : AppDataModerator.getInstance().getAppConfig().getIgnore().entrySet()) {
                if (!plugin.getValue().equals(1.0)) {
                    Map<String, String> types = (Map<String, String>) plugin.getValue();
                    for (Map.Entry<String, String> pType : types.entrySet()) {
                        if (pType.getKey().equalsIgnoreCase(type))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes from pluginList, in place, each plugin whose ignore value is 1.0, and returns that
     * same list. Keys are trimmed but matched case-sensitively, unlike the checks above, and
     * List.remove drops only the first occurrence of a name.
     */
    public ArrayList<String> ignoreGatewayForDeviceScan(ArrayList<String> pluginList) {
        if (AppDataModerator.getInstance().getAppConfig() != null && AppDataModerator.getInstance().getAppConfig().getIgnore()!=null) {
            for (Map.Entry<String, Object> plugin : AppDataModerator.getInstance().getAppConfig().getIgnore().entrySet()) {
                if (plugin.getValue().equals(1.0) && pluginList.contains(plugin.getKey().trim()))
                    pluginList.remove(plugin.getKey().trim());
            }
        }
        return pluginList;
    }

}
