/*
 * A mutable bridge record for the UI, filled either field by field through setters or all at once
 * by copy from a data Bridge, with toString giving a JSON-like summary.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.BridgeStatus;

public class UIBridge {

    private String fw;
    private String unitId;
    protected String bridgeId;
    private String name;
    private int skinId;
    private BridgeStatus status;
    private String wifi;
    protected String ssid;
    private boolean mfi;
    private boolean error;
    /**
     * Kept as a raw int; isDisabled reports true only for the value 1, so 0, 2 or any other value
     * reads as enabled.
     */
    private int disabled;

    public UIBridge() {

    }

    @Override
    public String toString() {
        // Only name, fw, unitId, skinId, wifi and status appear; string values are inserted
        // without quotes and unset ones print as null.
        return String.format("{\"name\": %s, \"fw\": %s, \"unitId\": %s, " +
                "\"skinId\": %d, \"wifi\": %s, \"status\": %s}", name, fw, unitId, skinId, wifi, status);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMfi() {
        return mfi;
    }

    public void setMfi(boolean isMfi) {
        mfi = isMfi;
    }

    public String getFw() {
        return fw;
    }

    public void setFw(String fw) {
        this.fw = fw;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public int getSkinId() {
        return skinId;
    }

    public void setSkinId(int skinId) {
        this.skinId = skinId;
    }

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public BridgeStatus getStatus() {
        return status;
    }

    public void setStatus(BridgeStatus status) {
        this.status = status;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Overwrites every field with the bridge's values and the given id, except error, which keeps
     * whatever setError last stored.
     */
    public void copy(String bridgeId, Bridge bridge) {
        this.name = bridge.getName();
        this.mfi = bridge.isMfi();
        this.fw = bridge.getFw();
        this.unitId = bridge.getUnitId();
        this.bridgeId = bridgeId;
        this.skinId = bridge.getSkinId();
        this.wifi = bridge.getWifi();
        this.status = bridge.getStatus();
        this.ssid = bridge.getSsid();
        this.disabled = bridge.getDisabled();
    }

    /**
     * The error flag changes only through this setter; a new instance starts with it false.
     */
    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public boolean isDisabled() {
        return disabled == 1;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }
}
