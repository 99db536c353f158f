/*
 * Pairs a gateway id and an ingredient id with the state a scene sets for that ingredient;
 * UIScene.copy builds one per entry of a scene's def map. equals requires all three fields to
 * match through Utils.equals, and toString gives a log string.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.util.Utils;

import java.util.HashMap;

public class UISceneDefinition {
    private String gatewayId;
    private String ingredientId;
    /**
     * Null when the scene's entry was numeric rather than a map.
     */
    private HashMap<String, Object> state;

    public String getIngredientId() {
        return ingredientId;
    }

    public void setIngredientId(String ingredientId) {
        this.ingredientId = ingredientId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public HashMap<String, Object> getState() {
        return state;
    }

    public void setState(HashMap<String, Object> state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof UISceneDefinition)) {
            return false;
        } else {
            UISceneDefinition def = (UISceneDefinition) obj;
            if (! Utils.equals(gatewayId, def.getGatewayId())) {
                return false;
            }

            if (! Utils.equals(ingredientId, def.getIngredientId())) {
                return false;
            }

            if (! Utils.equals(state, def.getState())) {
                return false;
            }

            return true;
        }
    }

    @Override
    public String toString() {
        return String.format("{gatewayId: %s, ingredientId: %s, state: %s}", gatewayId, ingredientId, state);
    }
}
