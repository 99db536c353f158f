/*
 * An ingredient of a gateway prepared for the UI. copy takes the owning ids and the plugin from
 * the caller and the other fields from a data Ingredient. It rebuilds the data and capability maps
 * so that whole-number doubles become Integers. equals compares the ids, name, type, hidden and
 * capabilities, and hashCode uses the same fields without capabilities. Plugin, data and the
 * ignore flag are excluded from both.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UIIngredient {

    private static final String TAG = UIIngredient.class.getSimpleName();

    private String gatewayId;
    private String ingredientId;
    private String plugin;
    private String type;
    private String name;
    private int hidden;
    private HashMap<String, Object> capabilities;
    private HashMap<String, Object> datas;

    /**
     * Transient, so Java serialization skips it and it reads back as false.
     */
    protected transient boolean isIgnoreIngredient;

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getIngredientId() {
        return ingredientId;
    }

    public void setIngredientId(String ingredientId) {
        this.ingredientId = ingredientId;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /**
     * Backed by the field datas; the map itself is returned, so edits to it change this
     * ingredient.
     */
    public HashMap<String, Object> getData() {
        return datas;
    }

    public void setData(HashMap<String, Object> data) {
        this.datas = data;
    }

    /**
     * The ingredient argument must be non-null. Both maps are rebuilt rather than shared, but the
     * values inside them are still the source's objects.
     */
    public void copy(String gatewayId, String ingredientId, String plugin, Ingredient ingredient, boolean ignore) {
        this.gatewayId = gatewayId;
        this.ingredientId = ingredientId;
        this.plugin = plugin;

        type = ingredient.getType();
        name = ingredient.getName();
        hidden = ingredient.getHidden();
        datas = copy(ingredient.getData());
        capabilities = copy(ingredient.getCaps());
        setIsIgnoreIngredient(ignore);
    }

    // Whole-number doubles are stored as Integer
    private HashMap<String, Object> copy(HashMap<String, Object> src) {
        // Null in gives null out. Example: 3.0 becomes Integer 3 and 2.5 stays a Double. 1e10 also
        // stays a Double, because the int cast saturates at Integer.MAX_VALUE and no longer
        // matches. NaN casts to 0 and so is kept as well. Values of any other type are copied as
        // they are.
        if (src != null) {
            HashMap<String, Object> value = new HashMap<>(src.size());

            Set<String> keys = src.keySet();
            Iterator<String> iteratorKeys = keys.iterator();
            while (iteratorKeys.hasNext()) {
                String key = iteratorKeys.next();
                Object v = src.get(key);
                if (v instanceof Double) {
                    double dv = (Double) v;
                    if (dv == (int) dv) {
                        value.put(key, (int) dv);
                        continue;
                    }
                }
                value.put(key, v);
            }
            return value;
        }
        return null;
    }

    @Override
    public boolean equals(Object ob) {

        if (ob == this) {
            return true;
        }

        if (ob == null) {
            return false;
        }

        if (!(ob instanceof UIIngredient)) {
            return false;
        }

        UIIngredient v = (UIIngredient) ob;

        if (!Utils.equals(gatewayId, v.getGatewayId())) {
            return false;
        }

        if (!Utils.equals(ingredientId, v.getIngredientId())) {
            return false;
        }

        if (!Utils.equals(name, v.getName())) {
            return false;
        }

        if (!Utils.equals(type, v.getType())) {
            return false;
        }

        // hidden is compared as a number; plugin and datas are never checked, so ingredients that
        // differ only in data are equal.
        if (hidden != v.getHidden()) {
            return false;
        }

        if (!Utils.equals(capabilities, v.getCapabilities())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the fields equals checks, leaving out capabilities, with null
        // strings hashing as 0; equal ingredients therefore share a hash.
        int result = gatewayId != null ? gatewayId.hashCode() : 0;
        result = 31 * result + (ingredientId != null ? ingredientId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + hidden;
        return result;
    }

    public boolean isIgnoreIngredient() {
        return isIgnoreIngredient;
    }

    public void setIsIgnoreIngredient(boolean isIgnoreInstruction) {
        this.isIgnoreIngredient = isIgnoreInstruction;
    }

    @Override
    public String toString() {
        // Prints both maps through their own toString, plus the ignore flag.
        return String.format("{\"ingredientId\":\"%s\", \"gatewayId\":\"%s\", \"type\":\"%s\", \"name\":\"%s\", " +
                        "\"hidden\":%d, \"capabilities\":\"%s\", \"data\":\"%s\",\"isIgnoreIngredient\":\"%b\"}",
                ingredientId, gatewayId, type, name, hidden, capabilities, datas, isIgnoreIngredient);
    }
}
