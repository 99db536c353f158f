/*
 * Serializes a list of UIIngredient as a map from gateway id to a map of ingredient id to 1,
 * grouping the ingredients by gateway. A null list yields null.
 */
package com.jalnovia.brownie.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jalnovia.brownie.ui.model.UIIngredient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class UIIngredientGsonAdapter implements JsonSerializer<ArrayList<UIIngredient>> {

    @Override
    public JsonElement serialize(ArrayList<UIIngredient> uiIngredients, Type typeOfSrc,
                                 JsonSerializationContext context) {
        if (uiIngredients != null) {
            // The outer key is the gateway id, and each inner map works as a set of ingredient ids
            // with 1 as every value.
            HashMap<String, HashMap<String, Integer>> ingredientsToSerialize = new HashMap<>();
            for (UIIngredient uiIngredient : uiIngredients) {
                String gatewayId = uiIngredient.getGatewayId();
                String ingredientId = uiIngredient.getIngredientId();
                HashMap<String, Integer> ingredients;
                // Example: [(g1,a),(g1,b),(g2,c),(g1,a)] builds {g1:{a:1,b:1},g2:{c:1}}, and the
                // repeated (g1,a) only overwrites its own entry. Key order follows HashMap and is
                // not fixed.
                if (!ingredientsToSerialize.containsKey(gatewayId)) {
                    ingredients = new HashMap<>();
                    ingredientsToSerialize.put(gatewayId, ingredients);
                } else {
                    ingredients = ingredientsToSerialize.get(gatewayId);
                    if (ingredients == null) {
                        ingredients = new HashMap<>();
                    }
                    ingredients.put(ingredientId, 1);
                }
                ingredients.put(ingredientId, 1);
            }

            // Gson writes the nested HashMaps as nested JSON objects.
            return context.serialize(ingredientsToSerialize);
        }
        return null;
    }
}
