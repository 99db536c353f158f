package com.jalnovia.brownie.data.model;

import com.jalnovia.brownie.ui.model.UIAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents the model which holds a copy of all logs from the hub.
 */
public class Logs {
    private HashMap<String, Alert> logs;
    private ArrayList<String> criticalErrors;
    private ArrayList<String> unReadLogs;

    @Override
    public String toString() {
        return String.format("{\"alerts\":%s}", logs);
    }

    public HashMap<String, Alert> getAlerts() {
        return logs;
    }

    public void setAlerts(HashMap<String, Alert> alerts) {
        this.logs = alerts;
    }

    /**
     * Get a list of unread alert ids which are critical.
     *
     * @return List {@link java.util.ArrayList} of critical alerts.
     */
    public ArrayList<String> getCriticalErrors() {
        // Null until categoriseAlerts has run.
        return criticalErrors;
    }

    /**
     * Get an alert based on alert id.
     *
     * @param key String alert id
     * @return {@link com.jalnovia.brownie.data.model.Alert}
     */
    public Alert getAlert(String key) {
        Alert alert = null;
        if (logs != null) {
            alert = logs.get(key);
        }
        return alert;
    }

    public ArrayList<String> getUnreadLogs() {
        return unReadLogs;
    }

    /**
     * Categories the critical, unread logs.
     */
    public void categoriseAlerts() {
        // Both lists are rebuilt on every call. With no alerts they are empty, not null.
        criticalErrors = new ArrayList<>();
        unReadLogs = new ArrayList<>();
        if (getAlerts() != null) {
            Iterator<Map.Entry<String, Alert>> logIterator = getAlerts().entrySet().iterator();

            while (logIterator.hasNext()) {
                Map.Entry<String, Alert> entry = logIterator.next();
                // A null alert value would throw NullPointerException here.
                Alert logsAlert = entry.getValue();
                // Any read value other than 1 counts as unread. Critical ids are only taken from
                // unread alerts, and list order follows HashMap iteration.
                if (logsAlert.getRead() != 1) {
                    unReadLogs.add(entry.getKey());
                    if (UIAlert.isCritical(logsAlert.getCode())) {
                        criticalErrors.add(entry.getKey());
                    }
                }
            }
        }
    }
}
