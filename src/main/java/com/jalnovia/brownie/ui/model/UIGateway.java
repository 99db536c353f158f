/*
 * A gateway as the UI sees it, carrying its ingredient and scene lists. copy sets every field in
 * one call, and the lookup and removal helpers search those lists by id. Equality compares the
 * identifying fields, the local flag and both lists through Utils.equals. The error and ignore
 * flags are left out of it.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;

public class UIGateway {

    private static final String TAG = UIGateway.class.getSimpleName();

    private String gatewayId;
    private String name;
    private String plugin;
    private boolean isLocal;
    private String make;
    private String model;
    private ArrayList<UIIngredient> ingredients;
    private ArrayList<UIScene> scenes;
    private boolean isError;
    /**
     * Marked transient, so Java serialization skips it and a deserialized gateway has it false.
     */
    protected transient boolean isIgnoreGateway;

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public ArrayList<UIIngredient> getIngredients() {
        return ingredients;
    }

    public void setIngredients(ArrayList<UIIngredient> ingredients) {
        this.ingredients = ingredients;
    }

    /**
     * Linear search that returns the first ingredient whose id equals the argument, or null if
     * none does. ingredients must be set and every entry must have a non-null id, or the call
     * throws NullPointerException.
     */
    public UIIngredient getIngredientById(String ingredientId) {
        int len = ingredients.size();
        for (int i = 0; i < len; i++) {
            if (ingredients.get(i).getIngredientId().equals(ingredientId)) {
                return ingredients.get(i);
            }
        }

        return null;
    }

    /**
     * Removes at most the first match. The break is needed because len is fixed before the loop,
     * so continuing after a removal would index past the shrunken list.
     */
    public void removeIngredientById(String ingredientId) {
        int len = ingredients.size();
        for (int i = 0; i < len; i++) {
            if (ingredients.get(i).getIngredientId().equals(ingredientId)) {
                ingredients.remove(i);
                break;
            }
        }
    }

    public ArrayList<UIScene> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<UIScene> scenes) {
        this.scenes = scenes;
    }

    /**
     * Same first-match removal as removeIngredientById, applied to scenes by scene id.
     */
    public void removeSceneById(String sceneId) {
        int len = scenes.size();
        for (int i = 0; i < len; i++) {
            if (scenes.get(i).getSceneId().equals(sceneId)) {
                scenes.remove(i);
                break;
            }
        }
    }

    /**
     * The lists are stored as given, not copied, so later changes the caller makes to them show
     * through this gateway. isLocal is true only when loc equals "local" ignoring case: "LOCAL"
     * gives true, while null or any other text gives false.
     */
    public void copy(String gatewayId, String name, String plugin, String loc,
                      String make, String model, ArrayList<UIIngredient> ingredients,
                      ArrayList<UIScene> scenes, boolean ignorePlugin) {
        this.gatewayId = gatewayId;
        this.name = name;
        this.plugin = plugin;
        this.isLocal = "local".equalsIgnoreCase(loc);
        this.make = make;
        this.model = model;
        this.ingredients = ingredients;
        this.scenes = scenes;
        setIsIgnoreGateway(ignorePlugin);
    }

    @Override
    public boolean equals(Object ob) {

        // Identity, null and type checks come first so the cast below cannot fail.
        if (ob == this) {
            return true;
        }

        if (ob == null) {
            return false;
        }

        if (!(ob instanceof UIGateway)) {
            return false;
        }

        UIGateway v = (UIGateway) ob;

        if (!Utils.equals(gatewayId, v.getGatewayId())) {
            return false;
        }

        if (!Utils.equals(name, v.getName())) {
            return false;
        }

        if (!Utils.equals(plugin, v.getPlugin())) {
            return false;
        }

        if (!Utils.equals(make, v.getMake())) {
            return false;
        }

        if (!Utils.equals(model, v.getModel())) {
            return false;
        }

        if (isLocal != v.isLocal()) {
            return false;
        }

        if (!Utils.equals(ingredients, v.getIngredients())) {
            return false;
        }

        if (!Utils.equals(scenes, v.getScenes())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Ingredients, scenes and the error flag are left out of this summary.
        return String.format("{\"gatewayId\":\"%s\", \"name\":\"%s\", \"plugin\":\"%s\", \"isLocal\":\"%b\", " +
                        "\"make\":%s, \"model\":\"%s\", \"isIgnoreGateway\":\"%b\"}",
                gatewayId, name, plugin, isLocal, make, model, isIgnoreGateway);
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isIgnoreGateway() {
        return isIgnoreGateway;
    }

    public void setIsIgnoreGateway(boolean isIgnoreInstruction) {
        this.isIgnoreGateway = isIgnoreInstruction;
    }
}
