/*
 * Holds one scene of a gateway for the UI: ids, name, device type, a hidden flag, capability and
 * data maps, and one UISceneDefinition per entry of the scene's def map. copy fills it from the
 * data model, using a private helper that turns whole-number Doubles into Integers. equals
 * compares every field except datas.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.Scene;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UIScene {
    private static final String TAG = UIScene.class.getSimpleName();
    private String gatewayId;
    private String sceneId;
    private String name;
    private String deviceType;
    private int hidden;
    private HashMap<String, Object> capabilities;
    private HashMap<String, Object> datas;
    private ArrayList<UISceneDefinition> definitions;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    public HashMap<String, Object> getDatas() {
        return datas;
    }

    public void setDatas(HashMap<String, Object> datas) {
        this.datas = datas;
    }

    public ArrayList<UISceneDefinition> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(ArrayList<UISceneDefinition> definitions) {
        this.definitions = definitions;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    /**
     * gatewayId and sceneId come from the caller, not from param, and the same gatewayId is
     * stamped on every definition.
     */
    public void copy(String gatewayId, String sceneId, Scene param) {
        this.sceneId = sceneId;
        this.name = param.getName();
        this.deviceType = param.getDevType();
        this.hidden = param.getHidden();

        this.capabilities = copy(param.getCaps());
        this.datas = copy(param.getData());

        this.gatewayId = gatewayId;
        HashMap<String, Object> defParam = param.getDef();
        if (defParam != null) {
            // The definitions follow the iteration order of the def HashMap.
            this.definitions = new ArrayList<>(defParam.size());
            Iterator<String> iterator = defParam.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                UISceneDefinition definition = new UISceneDefinition();
                definition.setIngredientId(key);
                definition.setGatewayId(gatewayId);

                Object value = defParam.get(key);
                // Numeric entries carry no state map
                if (!Double.class.isInstance(value)) {
                    // Any value that is not a Double is cast to a map. A null value passes the
                    // cast and copy returns null, so that definition gets a null state, just as a
                    // numeric entry does.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> def = (Map<String, Object>)value;
                    HashMap<String, Object> state = copy(def);
                    definition.setState(state);
                }

                this.definitions.add(definition);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (! (obj instanceof UIScene)) {
            return false;
        } else {
            UIScene scene = (UIScene)obj;

            if (! Utils.equals(gatewayId, scene.getGatewayId())) {
                return false;
            }
            if (! Utils.equals(sceneId, scene.getSceneId())) {
                return false;
            }
            if (! Utils.equals(name, scene.getName())) {
                return false;
            }
            if (! Utils.equals(deviceType, scene.getDeviceType())) {
                return false;
            }
            if (hidden != scene.getHidden()) {
                return false;
            }
            if (! Utils.equals(capabilities, scene.getCapabilities())) {
                return false;
            }
            if (! Utils.equals(definitions, scene.getDefinitions())) {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns a new map, or null for null. Whole-number Doubles become Integers, and every other
     * value is put in unchanged as the same object.
     */
    private HashMap<String, Object> copy(Map<String, Object> param) {
        if (param != null) {
            HashMap<String, Object> cap = new HashMap<>(param.size());
            Iterator<String> iterator = param.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = param.get(key);
                if (Double.class.isInstance(value)) {
                    Double d = (Double) value;
                    // Example: 3.0 becomes Integer 3 and 2.5 stays 2.5. 1e10 stays a Double
                    // because intValue clamps it to Integer.MAX_VALUE, which no longer matches.
                    if (d == d.intValue()) {
                        value = d.intValue();
                    }
                }

                cap.put(key, value);
            }
            return cap;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("{sceneID: %s, name: %s, devType: %s, hidden: %d, " +
                "capabilities: %s, datas: %s, definitions: %s}",
                        sceneId, name, deviceType, hidden, capabilities, datas, definitions);
    }
}
