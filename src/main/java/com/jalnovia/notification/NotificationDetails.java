package com.jalnovia.notification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra data carried by a push message.
 */
public class NotificationDetails {

    private String ingredientId;
    private String plugin;
    private String ingredientName;
    private String accessoryId;     // specific for Logi Circle notifications that direct user to Logi Circle application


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

    public String getIngredientName() {
        return ingredientName;
    }

    public void setIngredientName(String ingredientName) {
        this.ingredientName = ingredientName;
    }

    public String getAccessoryId() {
        return accessoryId;
    }

    public void setAccessoryId(String accessoryId) {
        this.accessoryId = accessoryId;
    }

    /**
     * The first three keys are required; accessoryId is optional. If a required key is missing,
     * getString throws, and null is returned instead of a partial object, so callers must handle null.
     */
    public static NotificationDetails fromJson(JSONObject notificationDetailsObj)
    {
        NotificationDetails notificationDetails = new NotificationDetails();
        try {
            notificationDetails.ingredientId=notificationDetailsObj.getString("ingredientId");
            notificationDetails.plugin=notificationDetailsObj.getString("plugin");
            notificationDetails.ingredientName=notificationDetailsObj.getString("ingredientName");
            notificationDetails.accessoryId = notificationDetailsObj.optString("accessoryId", null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return notificationDetails;

    }
}
