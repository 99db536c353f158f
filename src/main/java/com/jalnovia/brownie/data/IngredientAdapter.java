/*
 * Turns a JSON object into one concrete Ingredient subclass, chosen by the string in its "type"
 * field, and hands the rest of the reading back to Gson's context for that class. A type string
 * that matches none of the listed ones falls through to UnKnown, so reading does not fail on
 * unlisted kinds.
 */
package com.jalnovia.brownie.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jalnovia.brownie.data.model.Camera;
import com.jalnovia.brownie.data.model.HarmonyHub;
import com.jalnovia.brownie.data.model.HunterDouglasBridge;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.Lamp;
import com.jalnovia.brownie.data.model.Lock;
import com.jalnovia.brownie.data.model.Sonos;
import com.jalnovia.brownie.data.model.Thermostat;
import com.jalnovia.brownie.data.model.Trigger;
import com.jalnovia.brownie.data.model.UnKnown;

import java.lang.reflect.Type;

public class IngredientAdapter implements JsonDeserializer<Ingredient> {

    @Override
    public Ingredient deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // JsonElement -> JsonObject
        if (json == null) {
            // A null element yields a null ingredient without reading anything.
            return null;
        }
        // Prints the raw JSON of every ingredient read to standard output.
        System.out.println(json.toString());
        JsonObject jsonObject = json.getAsJsonObject();
        // The element must be a JSON object holding a "type" key, because the key is read before
        // any check.
        String type =  jsonObject.get("type").getAsString();

        if (type != null) {
            // The checks run in turn, so {"type":"thrm", ...} fails the first four and is built as
            // a Thermostat.
            if ("lamp".equals(type)) {
                return context.deserialize(jsonObject, Lamp.class);
            }
            if ("lock".equals(type)) {
                return context.deserialize(jsonObject, Lock.class);
            }
            if ("hhub".equals(type)) {
                return context.deserialize(jsonObject, HarmonyHub.class);
            }
            if ("cover".equals(type)) {
                return context.deserialize(jsonObject, HunterDouglasBridge.class);
            }
            if ("thrm".equals(type)) {
                return context.deserialize(jsonObject, Thermostat.class);
            }
            if ("media".equals(type)) {
                return context.deserialize(jsonObject, Sonos.class);
            }
            if ("trigger".equals(type)) {
                return context.deserialize(jsonObject, Trigger.class);
            }
            if ("camera".equals(type)) {
                return context.deserialize(jsonObject, Camera.class);
            }
            // Any other type string, an empty one included, gives an UnKnown.
            return context.deserialize(jsonObject, UnKnown.class);
        }
        return null;
    }
}
