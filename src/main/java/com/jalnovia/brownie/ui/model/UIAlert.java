/*
 * An alert prepared for display. copy fills it from a data Alert under a given key and starts an
 * empty key list. addSameKey then folds further alerts into it by recording their keys and keeping
 * the latest timestamp. Two static code lists decide whether a code counts as critical and whether
 * help can be shown for this alert's code.
 */
package com.jalnovia.brownie.ui.model;

import com.jalnovia.brownie.data.model.Alert;
import com.jalnovia.brownie.data.model.AlertArgs;

import java.util.ArrayList;
import java.util.Arrays;

public class UIAlert {

    /**
     * The static isCritical(String) returns true only for codes in this list, matched as exact,
     * case-sensitive strings; canShowHelp below checks the instance's code against its own list
     * the same way.
     */
    private static final ArrayList<String> criticalErrors = new ArrayList<>(Arrays.asList("discon"));
    private static final ArrayList<String> canShowHelp = new ArrayList<>(Arrays.asList(
            "discon", "noauth", "nodev", "nocon", "btrst", "brdis", "btdis",
            "circle_pop_press",
            "camera_nocon", "camera_on_failed", "camera_off_failed",
            "camera_pm_on_failed", "camera_pm_off_failed",
            "camera_rec_start_failed", "camera_rec_stop_failed"));
    private String alertID;
    private String ts;
    private String code;
    private String txt;
    private AlertArgs args;
    private String src;
    private String type;
    private boolean isCritical;
    private int read;

    /**
     * Keys of the alerts merged in by addSameKey; null until copy runs, so copy must come before
     * any addSameKey call.
     */
    ArrayList<String> identicalKey;

    public String getAlertID() {
        return alertID;
    }

    public String getTs() {
        return ts;
    }

    public String getCode() {
        return code;
    }

    public String getTxt() {
        return txt;
    }

    public AlertArgs getArgs() {
        return args;
    }

    public String getSrc() {
        return src;
    }

    public String getType() {
        return type;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void copy(String alertKey, Alert alert) {
        this.ts = alert.getTs();
        this.code = alert.getCode();
        this.txt = alert.getTxt();
        this.args = alert.getArgs();
        this.src = alert.getSrc();
        this.type = alert.getType();
        this.read = alert.getRead();
        this.alertID = alertKey;
        identicalKey = new ArrayList<String>();
    }

    public ArrayList<String> getIdenticalKey() {
        return identicalKey;
    }

    /**
     * Both timestamps are parsed as base-10 longs, so non-numeric text throws
     * NumberFormatException. Example: with "100" stored, an incoming "250" becomes the new ts and
     * an incoming "50" leaves it alone. With nothing stored, any non-null incoming value is taken.
     * A null incoming value never replaces anything, though its key is still recorded.
     */
    public void addSameKey(String alertKey, String ts) {
        identicalKey.add(alertKey);
        Long ts1 = null;
        Long ts2 = null;

        if (ts != null) {
            ts1 = Long.parseLong(ts);
        }

        if (getTs() != null) {
            ts2 = Long.parseLong(getTs());
        }

        if (ts2 != null) {
            if (ts1 != null && ts1 > ts2) {
                setTs(ts);
            }
        } else if (ts1 != null) {
            setTs(ts);
        }
    }


    public void setCritical(boolean critical) {
        isCritical = critical;
    }

    public static boolean isCritical(String code) {
        return criticalErrors.contains(code);
    }

    public boolean canShowHelp() {
        return canShowHelp.contains(code);
    }

}
