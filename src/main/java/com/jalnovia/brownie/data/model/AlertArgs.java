/*
 * Plain holder for the values attached to an alert: fourteen string fields and one int count, each
 * read and written only through its own getter and setter. The setters store the argument as given
 * with no checks, so null and empty strings are kept unchanged. A field never set reads back as
 * null, while count reads back as 0, so a zero count cannot be told apart from an unset one.
 */
package com.jalnovia.brownie.data.model;

/**
 * Bean holding the arguments of an alert
 *
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class AlertArgs {
    private String fwVer;
    private String gatewayId;
    private String ingredientId;
    private String accessoryId;
    private String plugin;
    private String scanMethod;
    private String bridgeId;
    private String buttonId;
    private String bridgeName;
    private String buttonName;
    private String ingredientName;
    private String batteryLevel;
    private String name;
    private String rule;

    // The only numeric field; its default of 0 applies until setCount is called.
    private int count;

    public String getFwVer() {
        return fwVer;
    }

    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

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

    public String getScanMethod() {
        return scanMethod;
    }

    public void setScanMethod(String scanMethod) {
        this.scanMethod = scanMethod;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    // Battery level is held as text rather than a number, so callers comparing levels must parse
    // it themselves.
    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    // Setter for accessoryId, placed apart from its getter above; both read and write the same
    // field.
    public void setAccessoryId(String accessoryId) {
        this.accessoryId = accessoryId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    // name is a field of its own, separate from bridgeName, buttonName and ingredientName; setting
    // one leaves the others untouched.
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
