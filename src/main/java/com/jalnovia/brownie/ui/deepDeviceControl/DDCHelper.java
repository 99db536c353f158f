/*
 * Supports device control screens by reading gateway and ingredient data, building set-state
 * requests and arranging scenes for lists. Instance methods share gateWayId, ingredientId and
 * currentIngredient, which are filled from the first member of an instruction's group before
 * scenes are looked up. The static set-state methods build a JSON body made of the bridge id, a
 * group map from gateway id to ingredient ids, and a state map. They pass that body as a string to
 * the config manager's setIngredientState. The scene helpers group scenes by the values of each
 * scene's data map, using sorted keys, and flatten the groups into list items.
 */
package com.jalnovia.brownie.ui.deepDeviceControl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.Scene;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.model.UIInstruction;
import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.recipe.HunterDouglasScenesItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DDCHelper {


    private static final String TAG = "DDCHelper";
    private UIAdapter uiAdapter;
    /**
     * Overwritten by hasLightAttributesMethod and getCurrentIngredientScenes with the first group
     * member's gateway id; getCurrentIngredientScenes then reads it.
     */
    private String gateWayId;
    String ingredientId;
    private AppDataModerator adm;
    /**
     * Kept across calls, so when an instruction has a null group the previous instruction's
     * ingredient is still used.
     */
    private UIIngredient currentIngredient;

    public DDCHelper() {
        uiAdapter = UIAdapter.getInstance();
    }

    /**
     * Walks every gateway and returns the one whose id is in the given array. When several ids
     * match, the one met last in HashMap iteration order wins, and that order is unspecified.
     * Returns null when nothing matches or no gateway map exists.
     */
    public Gateway getSelectedGateWay(String[] arrGatewayId) {
        adm = AppDataModerator.getInstance();
        Gateway selectedGateWay = null;
        HashMap<String, Gateway> gateways = adm.getGateways();
        if (gateways != null) {
            for (Map.Entry<String, Gateway> gateway : adm.getGateways().entrySet()) {
                List<String> colorGateway = Arrays.asList(arrGatewayId);
                if (colorGateway.contains(gateway.getKey()))
                    selectedGateWay = gateway.getValue();
            }
        }
        return selectedGateWay;
    }

    /**
     * Only the first group member is checked. The result is true when its capabilities contain
     * "ctmp", "brt" or "hue". A "hue" key counts as color on a gateway whose plugin is "hue" and
     * as the other kind elsewhere, but either way it makes the result true. For example,
     * capabilities {brt} give true, and {} or an empty group give false.
     */
    public boolean hasLightAttributesMethod(UIInstruction currentInstructions) {
        boolean isResourcesAvailable = false;
        boolean isColor = false;
        boolean isColorTemp = false;
        boolean isSonos = false;
        boolean isBrightness = false;
        HashMap<String, Object> capabilities;
        ArrayList<UIIngredient> grp = currentInstructions.getGrp();
        if (grp != null && grp.size() > 0) {

            UIIngredient uiIngredient = grp.get(0);
            gateWayId = uiIngredient.getGatewayId();
            // Sets the shared gateWayId field as a side effect.
            Gateway gateway = getSelectedGateWay(new String[]{gateWayId});
            capabilities = uiIngredient.getCapabilities();
            isColorTemp = capabilities.containsKey("ctmp");
            isBrightness = capabilities.containsKey("brt");
            if (gateway != null && "hue".equals(gateway.getPlugin()) && capabilities.containsKey("hue")) {
                isColor = true;
            } else if (capabilities.containsKey("hue")) {
                isSonos = true;
            }
        }
        if (isColor || isColorTemp || isSonos || isBrightness)
            isResourcesAvailable = true;
        return isResourcesAvailable;
    }

    /**
     * Copies the UIAdapter scene iterator for the first group member's gateway and ingredient into
     * a fresh list.
     */
    public List<UIScene> getCurrentIngredientScenes(UIInstruction currentInstructions) {
        ArrayList<UIIngredient> grp = currentInstructions.getGrp();
        if (grp != null) currentIngredient = grp.get(0);

        if (currentIngredient != null) {
            gateWayId = currentIngredient.getGatewayId();
            ingredientId = currentIngredient.getIngredientId();
        }
        List<UIScene> sonosScenes = new ArrayList<>();
        Iterator<UIScene> uiSonosScenes = uiAdapter.getUiScenes(gateWayId, ingredientId);
        while (uiSonosScenes.hasNext()) {
            sonosScenes.add(uiSonosScenes.next());
        }
        return sonosScenes;
    }


    /**
     * Returns null when the data moderator holds no bridges. Otherwise it returns the bridge id of
     * the UIAdapter bridge at the last-seen index, so that index must lie within the UIAdapter
     * bridge list.
     */
    public static String getBridgeAddress() {

        String bridgeId;
        if (AppDataModerator.getInstance().getBridges().size() == 0) {
            LAP.log(TAG, "getBridgeAddress", "No Bridge found");
            bridgeId = null;
        } else {
            int lastSeenBridge = UIAdapter.getInstance().getLastSeenBridge();
            LAP.log(TAG, "getBridgeAddress", "Bridge Name", UIAdapter.getInstance().getUiBridges().get(lastSeenBridge).getBridgeId());
            bridgeId = UIAdapter.getInstance().getUiBridges().get(lastSeenBridge).getBridgeId();
        }
        return bridgeId;
    }

    /**
     * With more than one group member, the group map comes from grp; for example, A/1, A/2, B/3
     * give {"A":{"1":1,"2":1},"B":{"3":1}}. With one member or none, grp is ignored and only the
     * first entries of gateWayId and ingredientId are used, so both lists must be non-empty. A
     * JSONException is printed and the partly built body is still sent.
     */
    public static void createSetStateObject(HashMap<String, Object> colorStateValue, ArrayList<String> gateWayId, ArrayList<String> ingredientId, ArrayList<UIIngredient> grp) {
        JSONObject requestBody = new JSONObject();
        JSONObject grpObj = new JSONObject();
        JSONObject ingredientObj = new JSONObject();
        JSONObject stateObj = new JSONObject();
        try {

            requestBody.put("bridge", DDCHelper.getBridgeAddress());
            // grpObj is attached before it is filled; org.json keeps the reference, so later puts
            // into grpObj still appear in the request.
            requestBody.put("group", grpObj);
            if (grp.size() > 1) {
                for (UIIngredient grpItem : grp) {
                    if (requestBody.getJSONObject("group") != null && requestBody.getJSONObject("group").has(grpItem.getGatewayId().toString())) {
                        requestBody.getJSONObject("group").getJSONObject(grpItem.getGatewayId()).put(grpItem.getIngredientId().toString(), 1);
                    } else {
                        JSONObject gatewayIngredientObj = new JSONObject();
                        grpObj.put(grpItem.getGatewayId(), gatewayIngredientObj);
                        gatewayIngredientObj.put(grpItem.getIngredientId().toString(), 1);
                    }
                }
            } else {
                grpObj.put(gateWayId.get(0), ingredientObj);
                ingredientObj.put(ingredientId.get(0).toString(), 1);
            }
            for (Map.Entry<String, Object> attribute : colorStateValue.entrySet()) {
                stateObj.put(attribute.getKey(), attribute.getValue());
            }

            requestBody.put("state", stateObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApplicationManager.getInstance().getConfigManager().setIngredientState(requestBody.toString());
        LAP.log(TAG, "Set State", "setStateObject=" + requestBody.toString());
    }

    /**
     * Builds the same gateway-to-ingredients map as createSetStateObject, regardless of group
     * size, so setState can reuse it. A duplicate ingredient in the same gateway is written once.
     */
    public static JSONObject getGrpForInstruction(UIInstruction augmentedInstructions) {
        JSONObject gatewayList = new JSONObject();
        ArrayList<UIIngredient> grp = augmentedInstructions.getGrp();
        try {
            for (UIIngredient uiIngredient : grp) {
                if (!gatewayList.has(uiIngredient.getGatewayId())) {
                    gatewayList.put(uiIngredient.getGatewayId(), new JSONObject());
                }
                gatewayList.getJSONObject(uiIngredient.getGatewayId()).put(uiIngredient.getIngredientId(), 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gatewayList;
    }


    /**
     * Builds {"bridge", "group", "state"} from a group map built beforehand and sends it. The
     * state keys are copied from colorStateValue as given.
     */
    public static void setState(HashMap<String, Object> colorStateValue, JSONObject gatewayList) {
        JSONObject stateBody = new JSONObject();
        JSONObject stateObj = new JSONObject();
        try {
            for (Map.Entry<String, Object> attribute : colorStateValue.entrySet()) {
                stateObj.put(attribute.getKey(), attribute.getValue());
            }
            stateBody.put("bridge", getBridgeAddress());
            stateBody.put("group", gatewayList);
            stateBody.put("state", stateObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LAP.log(TAG, "setState", "request=%s", stateBody.toString());
        ApplicationManager.getInstance().getConfigManager().setIngredientState(stateBody.toString());
    }

    /**
     * The current activity class is recorded in Session before parsing. The response body must be
     * JSON with a "webPage" string; when that key is missing, or parsing fails, the exception is
     * printed and nothing opens. An empty URL also opens nothing.
     */
    public static void importScenesUsingGateway(Response response, Activity currentActivity) {
        String url = null;
        JSONObject requestObject;
        Intent intent;
        Session.setCurrentActivity(currentActivity.getClass());
        try {
            requestObject = new JSONObject(response.getResponseBody());
            url = requestObject.getString("webPage");
            LAP.log(TAG, "importScenesUsingGateway", "url=%s", url);
            if (!TextUtils.isEmpty(url)) {
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                currentActivity.startActivity(intent);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Truncates in place every scene name longer than 64 characters to its first 64; a
     * 70-character name keeps characters 0 to 63. Null and shorter names are left as they are.
     */
    public static void subStringSonosFavouritesName(HashMap<String, Scene> source_favorites) {
        for (Map.Entry<String, Scene> sourceFav : source_favorites.entrySet()) {
            String s = sourceFav.getValue().getName();
            if (s != null) {
                if (s.length() > 64) {
                    sourceFav.getValue().setName(TextUtils.substring(s, 0, 64));
                }
            }
        }
    }

    /**
     * Compares the make of the gateways of each instruction's first group member, ignoring case.
     * When either gateway is missing or either make is null, it compares the first members'
     * plugins instead. Both groups must be non-empty, and the first plugin must not be null.
     */
    public static boolean isEqualGateway(UIInstruction copyInstructions, UIInstruction augmentedInstructions) {
        HashMap<String, Gateway> gateways = AppDataModerator.getInstance().getGateways();
        String plugin = null;
        String plgn = null;
        if (gateways.get(copyInstructions.getGrp().get(0).getGatewayId()) != null
                && gateways.get(augmentedInstructions.getGrp().get(0).getGatewayId()) != null) {
            plugin = gateways.get(copyInstructions.getGrp().get(0).getGatewayId()).getMake();
            plgn = gateways.get(augmentedInstructions.getGrp().get(0).getGatewayId()).getMake();
        }
        if (plugin == null || plgn == null) {
            plugin = copyInstructions.getGrp().get(0).getPlugin();
            plgn = augmentedInstructions.getGrp().get(0).getPlugin();
        }
        return plugin.equalsIgnoreCase(plgn);
    }

    /**
     * Emits a header item for each group key in sorted order, followed by that group's scenes. For
     * example, Kitchen:[a,b] and Living:[c] give Kitchen, a, b, Living, c.
     */
    public static ArrayList<HunterDouglasScenesItems> getUIScenesAndRoomNameWithAlphabetic(Iterator<UIScene> datas) {
        ArrayList<HunterDouglasScenesItems> groupsList1 = new ArrayList();
        for (Map.Entry<String, List<UIScene>> sourceRooms : getScenesWithGroup(datas).entrySet()) {
            List<UIScene> scenesList = sourceRooms.getValue();
            HunterDouglasScenesItems scenesItem = new HunterDouglasScenesItems(sourceRooms.getKey());
            groupsList1.add(scenesItem);
            for (UIScene uiScene : scenesList) {
                HunterDouglasScenesItems scenesItemList = new HunterDouglasScenesItems(uiScene);
                groupsList1.add(scenesItemList);
            }
        }
        return groupsList1;
    }

    /**
     * Same order as the method above but without headers, so a scene listed under two group values
     * appears twice.
     */
    public static ArrayList<HunterDouglasScenesItems> getUIScenesWithAlphabetic(Iterator<UIScene> datas) {
        ArrayList<HunterDouglasScenesItems> listItem = new ArrayList();
        for (Map.Entry<String, List<UIScene>> sourceRooms : getScenesWithGroup(datas).entrySet()) {
            List<UIScene> scenesList = sourceRooms.getValue();
            for (UIScene uiScene : scenesList) {
                HunterDouglasScenesItems scenesItemList = new HunterDouglasScenesItems(uiScene);
                listItem.add(scenesItemList);
            }
        }
        return listItem;
    }


    // Groups scenes under each of their data values; keys sorted, scenes sorted by name
    private static TreeMap<String, List<UIScene>> getScenesWithGroup(Iterator<UIScene> datas) {
        // The TreeMap is copied from an empty HashMap, so it starts empty and sorts keys in
        // natural String order.
        HashMap<String, List<UIScene>> groups = new HashMap<>();
        TreeMap<String, List<UIScene>> tmap = new TreeMap<String, List<UIScene>>(groups);
        List<UIScene> firmwareList = new ArrayList<>();
        while (datas.hasNext()) {
            firmwareList.add(datas.next());
        }
        for (UIScene firmwareItem : firmwareList) {
            // Each value in a scene's data map becomes a group key, so one scene can join several
            // groups. The values must be Strings for the TreeMap lookup and the casts below.
            Iterator roomIterator = firmwareItem.getDatas().entrySet().iterator();
            while (roomIterator.hasNext()) {
                Map.Entry groupIngredientMap = (Map.Entry) roomIterator.next();
                if (tmap.containsKey(groupIngredientMap.getValue())) {
                    List<UIScene> groupItem = tmap.get(groupIngredientMap.getValue());
                    groupItem.add(firmwareItem);
                    // The list is re-sorted after every addition, so each group stays ordered by
                    // name; a new one-item list needs no sort.
                    Collections.sort(groupItem, new ScenesListCompare());
                    tmap.put((String) groupIngredientMap.getValue(), groupItem);
                } else {
                    List<UIScene> groupItem = new ArrayList();
                    groupItem.add(firmwareItem);
                    tmap.put((String) groupIngredientMap.getValue(), groupItem);
                }
            }
        }
        return tmap;
    }

    /**
     * Orders scenes by upper-cased name, so "apple" sorts before "Banana". Names must not be null.
     */
    private static class ScenesListCompare implements Comparator<UIScene> {
        @Override
        public int compare(UIScene bulbsItem1, UIScene bulbsItem2) {
            return bulbsItem1.getName().toUpperCase().compareTo(bulbsItem2.getName().toUpperCase());
        }
    }
}
