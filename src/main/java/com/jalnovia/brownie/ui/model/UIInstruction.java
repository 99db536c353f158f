/*
 * Holds one UI-side instruction: an operation, a device type, an optional group name, a list of
 * UIIngredient targets and a state map. It also manages grouping several same-type ingredients
 * into one instruction. Instances are filled from a data Instruction by copy, which resolves each
 * gateway/ingredient pair against the shared JXPath context, or from JSON through fromJSON, which
 * picks the subclass by op. addIngredient and removeIngredient go through canGroup and keep name
 * in step with the group size, and getComputedName turns that into a display label. Subclasses
 * supply deepClone, with deepCopy and deepCopyState as helpers.
 */
package com.jalnovia.brownie.ui.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.IngredientAdapter;
import com.jalnovia.brownie.data.InstructionAdapter;
import com.jalnovia.brownie.data.UIIngredientGsonAdapter;
import com.jalnovia.brownie.data.UIInstructionGsonAdapter;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;

public abstract class UIInstruction {
    private static final String TAG = UIInstruction.class.getSimpleName();
    public static final String HEADER = "header";
    /**
     * Shared placeholder whose toString returns HEADER. UIRecipe.deepClone recognises it by that
     * string and leaves it out, since its own deepClone returns null.
     */
    public static UIInstruction HEADER_INSTRUCTION = new UIInstruction() {
        @Override
        public ArrayList<UIIngredient> getGrp() {
            // A fresh empty list on each call, so adding to the result changes nothing shared.
            return new ArrayList<>(0);
        }

        @Override
        public boolean isGroup() {
            return false;
        }

        @Override
        public UIInstruction deepClone() {
            return null;
        }

        @Override
        public String toString() {
            return HEADER;
        }
    };

    protected String op;
    protected String type;
    protected String name;
    /**
     * Targets of the instruction; more than one makes it a group. The grouping methods read its
     * size, so it must be non-null before they are called.
     */
    protected ArrayList<UIIngredient> grp;
    protected HashMap<String, Object> st;

    /**
     * Transient, so Gson skips these two flags; equals leaves them out too.
     */
    protected transient boolean isStartOnlyActivity;
    protected transient boolean isIgnoreInstruction;

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<UIIngredient> getGrp() {
        return grp;
    }

    public void setGrp(ArrayList<UIIngredient> grp) {
        this.grp = grp;
    }

    public HashMap<String, Object> getState() {
        return st;
    }

    public void setState(HashMap<String, Object> st) {
        this.st = st;
    }

    public boolean isStartOnlyActivity() {
        return isStartOnlyActivity;
    }

    public void setStartOnlyActivity(boolean startOnlyActivity) {
        isStartOnlyActivity = startOnlyActivity;
    }

    public boolean isIgnoreInstruction() {
        return isIgnoreInstruction;
    }

    public void setIgnoreInstruction(boolean ignoreInstruction) {
        isIgnoreInstruction = ignoreInstruction;
    }

    /**
     * Example: one ingredient gives false and two give true; an empty list also gives false.
     */
    public boolean isGroup() {
        return grp.size() > 1;
    }

    /**
     * Matches on gateway id and ingredient id, each compared ignoring case; no other field of the
     * ingredient is looked at.
     */
    public boolean hasIngredient(UIIngredient ingredient) {
        String gatewayId = ingredient.getGatewayId();
        String ingredientId = ingredient.getIngredientId();

        for (UIIngredient ing: grp) {
            if (ing.getGatewayId().equalsIgnoreCase(gatewayId) && ing.getIngredientId().equalsIgnoreCase(ingredientId)) {
                return true;
            }
        }

        return false;
    }

    public boolean canGroup(UIIngredient ingredient) {
        String type = ingredient.getType();

        // Type must match exactly, with case counting; this check runs even when the group is
        // empty.
        if (!type.equals(this.type)) {
            LAP.log(TAG, "canGroup", "type incompatible. result=false");
            return false;
        }

        // With an empty group any ingredient of the same type is accepted. Otherwise only these
        // four types may hold more than one ingredient.
        if (grp.size() > 0) {
            switch (type) {
                case "lamp":
                case "media":
                case "lock":
                case "cover":
                    // Only the first member is compared; every member passed this same test on
                    // entry, so the first stands for the group.
                    UIIngredient firstIng = grp.get(0);

                    HashMap<String, Gateway> gatewayHashMap = AppDataModerator.getInstance().getGateways();
                    String makeInFirstIng = gatewayHashMap.get(firstIng.getGatewayId()).getMake();
                    String makeInIngParam = gatewayHashMap.get(ingredient.getGatewayId()).getMake();

                    // If either gateway has no make, both sides fall back to their plugin, so the
                    // pair is always compared on the same kind of value.
                    if (makeInFirstIng == null || makeInIngParam == null) {
                        makeInFirstIng = firstIng.getPlugin();
                        makeInIngParam = ingredient.getPlugin();
                    }

                    if (!makeInFirstIng.equals(makeInIngParam)) {
                        LAP.log(TAG, "canGroup", "Difference make " + makeInFirstIng + "/" + makeInIngParam + ". result=false");
                        return false;
                    }

                    HashMap<String, Object> firstIngCaps = firstIng.getCapabilities();
                    HashMap<String, Object> ingCaps = ingredient.getCapabilities();

                    // Equal count plus every new key present in the first member means both
                    // capability key sets are the same; values are not compared. Example: {on,
                    // level} against {on, color} passes the count but fails on color.
                    if (ingCaps.size() != firstIngCaps.size()) {
                        LAP.log(TAG, "canGroup", "Capability size mismatch. result=false");
                        return false;
                    }
                    Iterator<String> iterator = ingCaps.keySet().iterator();
                    while (iterator.hasNext()) {
                        String capName = iterator.next();
                        if (!firstIngCaps.containsKey(capName)) {
                            LAP.log(TAG, "canGroup", "The following capability " + capName + " in " +
                                    "the ingredient " + ingredient.getName() + " is not available in instruction.");
                            return false;
                        }
                    }

                    break;
                default:
                    LAP.log(TAG, "canGroup", "not group supported type. result=false");
                    return false;
            }
        }


        LAP.log(TAG, "canGroup", "Compatible. result=true");
        return true;
    }

    /**
     * Any type outside these four yields an empty string.
     */
    public String getDefaultGroupName(Context context) {
        String fixedName = "";

        switch (type) {
            case "lock":
                fixedName = context.getString(R.string.lock_default_group_name);
                break;
            case "lamp":
                fixedName = context.getString(R.string.lamp_default_group_name);
                break;
            case "cover":
                fixedName = context.getString(R.string.cover_default_group_name);
                break;
            case "media":
                fixedName = context.getString(R.string.media_default_group_name);
                break;
        }

        return fixedName;
    }

    public boolean addIngredient(Context context, UIIngredient ingredient) {
        // canGroup is only consulted once the group has a member, so the first ingredient is taken
        // whatever its type.
        if (grp.size() > 0) {
            if (!canGroup(ingredient)) {
                return false;
            }
        }

        grp.add(ingredient);
        // The default name is set only when the group reaches two members and has no name yet, so
        // a name chosen earlier is kept.
        if (grp.size() > 1) {
            if (name == null || name.length() == 0) {
                name = getDefaultGroupName(context);
            }
        }

        return true;
    }

    public boolean removeIngredient(UIIngredient ingredient) {
        String gatewayId = ingredient.getGatewayId();
        String ingredientId = ingredient.getIngredientId();

        boolean isRemoved = false;

        for (int i = 0, n = grp.size(); i < n; i++) {
            UIIngredient ing = grp.get(i);
            if (ing.getGatewayId().equalsIgnoreCase(gatewayId) && ing.getIngredientId().equalsIgnoreCase(ingredientId)) {
                grp.remove(i);
                isRemoved = true;
                // Stops at the first match, so only one entry is removed and the loop never reads
                // past the shortened list.
                break;
            }
        }

        // With fewer than two members left it no longer counts as a group, so the name is dropped.
        // getComputedName then shows the single ingredient's name, and a later addIngredient can
        // set a fresh default.
        if (isRemoved && grp.size() < 2) {
            name = null;
        }

        return isRemoved;
    }

    /**
     * One ingredient gives that ingredient's name; zero, or two and more, give the group name.
     * Never returns null, because a missing name becomes an empty string.
     */
    public String getComputedName() {
        String ret = null;

        if (grp.size() == 1) {
            UIIngredient ing = grp.get(0);
            if (ing != null) {
                ret = ing.getName();
            }
        } else {
            ret = name;
        }

        if (ret == null) {
            ret = "";
        }

        return ret;
    }

    /**
     * Compares op, type, name, grp and st through Utils.equals; the two transient flags take no
     * part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof UIInstruction)) {
            return false;
        } else {
            UIInstruction inst = (UIInstruction) obj;
            if (! Utils.equals(op, inst.getOp())) {
                return false;
            }
            if (! Utils.equals(type, inst.getType())) {
                return false;
            }
            if (! Utils.equals(name, inst.getName())) {
                return false;
            }
            if (! Utils.equals(grp, inst.getGrp())) {
                return false;
            }
            if (! Utils.equals(st, inst.getState())) {
                return false;
            }

            return true;
        }
    }

    /**
     * In the source, grp maps a gateway id to a map keyed by ingredient id. Each pair is resolved
     * to a UIIngredient; entries that are not maps, do not resolve or throw are skipped. When the
     * source has no grp, this.grp keeps its current value.
     */
    public void copy(Instruction<?> instruction) {
        this.type = instruction.getType();
        this.name = instruction.getName();
        this.op = instruction.getOp();

        HashMap<String, Object> grpParam = instruction.getGrp();
        if (grpParam != null) {
            this.grp = new ArrayList<>();
            Iterator<String> iterator1 = grpParam.keySet().iterator();
            while (iterator1.hasNext()) {
                String gatewayId = iterator1.next();
                Object device = grpParam.get(gatewayId);
                if (device == null || !Map.class.isInstance(device)) {
                    continue;
                }

                Map<String, String> deviceMap = (Map<String, String>)device;
                Iterator<String> iterator2 = deviceMap.keySet().iterator();
                while(iterator2.hasNext()) {
                    String ingredientId = iterator2.next();
                    try {
                        // The shared context gets both variables declared again on every pass, so
                        // the query always uses the current pair.
                        JXPathContext context = UIAdapter.getJXPathContext();
                        context.getVariables().declareVariable("gatewayId", gatewayId);
                        context.getVariables().declareVariable("ingredientId", ingredientId);
                        UIIngredient uiIngredient = (UIIngredient) context.getValue
                                ("uiIngredients[gatewayId=$gatewayId and ingredientId=$ingredientId]");
                        if(uiIngredient != null) {
                            this.grp.add(uiIngredient);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * The new list holds the same UIIngredient objects, and state goes through deepCopyState.
     */
    protected void deepCopy(UIInstruction dstObj) {
        dstObj.setName(this.name);
        dstObj.setType(this.type);
        if (this.grp == null) {
            dstObj.setGrp(null);
        } else {
            dstObj.setGrp(new ArrayList<>(this.grp));
        }
        dstObj.setState(deepCopyState(this.st));
        dstObj.setIgnoreInstruction(this.isIgnoreInstruction);
    }
    /**
     * Only the map is new: its values are the same objects as in the source, so nested maps stay
     * shared. Null gives null.
     */
    protected HashMap<String, Object> deepCopyState(HashMap<String, Object> state) {
        if (state == null) {
            return null;
        }

        HashMap<String, Object> newSt = new HashMap<>(state.size());
        Iterator<String> iterator = state.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = state.get(key);
            newSt.put(key, value);
        }

        return newSt;
    }

    /**
     * Debug text for logs: strings go in unquoted, so toJSON is the method to use where JSON is
     * needed.
     */
    @Override
    public String toString() {
        return String.format("{\"op\":%s, \"name\": %s, \"type\": %s, \"isStartOnlyActivity\": %b," +
                " \"st\": {%s}, \"grp\": {%s}, \"isIgnoreInstruction\": %b}",
                op, name, type, isStartOnlyActivity, st, grp, isIgnoreInstruction);
    }

    /**
     * Builds a new Gson on each call with the project adapters for the ingredient list and for
     * UIInstruction, serialises this, and logs the result.
     */
    public String toJSON() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(new TypeToken<ArrayList<UIIngredient>>(){}.getType(), new UIIngredientGsonAdapter());
        gsonBuilder.registerTypeAdapter(UIInstruction.class, new UIInstructionGsonAdapter());

        Gson gson = gsonBuilder.create();
        String json = gson.toJson(this);

        LAP.log(TAG, "toJSON", "json=%s", json);

        return json;
    }

    /**
     * Parses json into a data Instruction with the project adapters. The op argument, not the
     * parsed one, then picks the subclass: "set" gives UISetStateInstruction, and anything else,
     * null included, gives UIToggleInstruction.
     */
    public static UIInstruction fromJSON(String json, String op) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Instruction.class, new InstructionAdapter());
        gsonBuilder.registerTypeAdapter(Ingredient.class, new IngredientAdapter());

        Gson gson = gsonBuilder.serializeNulls().create();
        Instruction instruction = gson.fromJson(json, Instruction.class);

        UIInstruction uiInstruction = null;
        if ("set".equals(op)) {
            uiInstruction = new UISetStateInstruction();
        } else {
            uiInstruction = new UIToggleInstruction();
        }

        uiInstruction.copy(instruction);

        LAP.log(TAG, "fromJSON", "instruction.toString()=%s", uiInstruction.toString());

        return uiInstruction;
    }

    /**
     * Shallow copy: grp and st become the very list and map of param, so later changes made
     * through either instance are seen by both.
     */
    public void copy(UIInstruction param) {
        this.type = param.getType();
        this.name = param.getName();
        this.grp = param.getGrp();
        this.st = param.getState();
        this.isIgnoreInstruction = param.isIgnoreInstruction;
    }

    public abstract UIInstruction deepClone();
}
