package com.jalnovia.brownie.ui.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.Alert;
import com.jalnovia.brownie.data.model.Logs;
import com.jalnovia.brownie.event.EventManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton that turns unread alerts from Logs into UI alerts, merges alerts sharing a computed
 * key, and tells weakly held listeners when done.
 */
public class LogsAdapter {
    /**
     * Alert codes. getKey compares them ignoring case, while isCriticalError needs an exact match.
     */
    public final static String NOCON = "nocon";
    public final static String DISCON = "discon";
    public final static String NODEV = "nodev";
    public final static String SETDEV = "setdev";
    public final static String SETSCN = "setscn";
    public final static String SETDEVSCN = "setdevscn";
    public final static String NOAUTH = "noauth";
    public final static String BTNRST = "btrst";
    public final static String LOCKED = "locked";
    public final static String LIMEX = "limex";
    public final static String INGMISS = "ingmiss";
    public static final String CAMERA_NOCON = "camera_nocon";
    public static final String LOW_BATTERY = "lowbat";
    public static final String BRIDGE_ENABLED = "bren";
    public static final String BRIDGE_DISABLED = "brdis";
    public static final String BUTTON_ENABLED = "bten";
    public static final String BUTTON_DISABLED = "btdis";
    public static final String CAMERA_POWER_ON_FAILED = "camera_on_failed";
    public static final String CAMERA_POWER_OFF_FAILED = "camera_off_failed";
    public static final String CAMERA_PM_ON_FAILED = "camera_pm_on_failed";
    public static final String CAMERA_PM_OFF_FAILED = "camera_pm_off_failed";
    public static final String CIRCLE_NOTIFICATION = "circle_pop_press";
    public static final String CAMERA_REC_START_FAILED = "camera_rec_start_failed";
    public static final String CAMERA_REC_STOP_FAILED = "camera_rec_stop_failed";
    public static final String BRIDGE_NOT_REACHABLE = "bridge_unreachable";


    private final static String TAG = "LogsAdapter";

    private ArrayList<String> gateWayIds = new ArrayList<>();
    private ArrayList<String> bridgeIds = new ArrayList<>();

    private HashMap<String, UIAlert> uiAlerts;
    private ArrayList<String> criticalErrors;
    /**
     * Weak references let a registered screen be collected without unregistering. Cleared entries
     * stay in the list and are skipped when notifying.
     */
    private ArrayList<WeakReference<OnLogsUpdate>> onLogsChangedListener;
    private static LogsAdapter adapter = new LogsAdapter();


    public HashMap<String, UIAlert> getUiAlerts() {
        return uiAlerts;
    }

    /**
     * sortByComparator returns a LinkedHashMap, which is a HashMap, so the cast holds and
     * iteration runs newest first.
     */
    public HashMap<String, UIAlert> getOrderedUiAlerts() {
        return (HashMap<String, UIAlert>) sortByComparator(this.uiAlerts);
    }

    public UIAlert getUiAlert(String key) {
        if (this.uiAlerts != null) {
            return this.uiAlerts.get(key);
        }
        return null;
    }

    public ArrayList<String> getCriticalErrors() {
        return criticalErrors;
    }

    public static LogsAdapter getInstance() {
        return adapter;
    }

    public void onEventReceived(short taskType, short status,
                                Request request, Response response, java.lang.Exception exception) {
        // Only task 7002 with status 1001 triggers a rebuild.
        if (taskType == EventManager.APP_ALERT_UPDATE &&
                status == EventManager.EVENT_COMPLETED) {
            notifyLogsChanged();
        }
    }


    private void notifyLogsChanged() {
        transform();
        notifyTransformationComplete();
    }


    private void notifyTransformationComplete() {
    }


    private void transform() {
        Logs logs = ApplicationManager.getInstance().getAlertsManager().getAppDataModerator().getLogs();
        buildUiAlert(logs);
    }

    /**
     * All derived state is cleared first so read or removed alerts drop out. Listeners are called
     * only after the rebuild.
     */
    private void buildUiAlert(Logs logs) {
        if (uiAlerts != null)
            uiAlerts.clear();
        else
            uiAlerts = new HashMap<>();
        if (this.criticalErrors == null) {
            this.criticalErrors = new ArrayList<String>();
        } else {
            this.criticalErrors.clear();
        }
        this.bridgeIds.clear();
        this.gateWayIds.clear();
        categoriseAlerts(logs);

        if (onLogsChangedListener != null && onLogsChangedListener.size() > 0) {
            for (WeakReference<OnLogsUpdate> logs1 : onLogsChangedListener
                    ) {
                OnLogsUpdate listener = logs1.get();
                if (listener != null) {
                    listener.onLogsChanged();
                }
            }
        }
    }

    /**
     * Null alerts and alerts with read == 1 are skipped. The first alert met for a key becomes the
     * UI alert, and later ones are recorded on it through addSameKey. For example, two "nocon"
     * alerts for gateway g1 give one entry "nocon__g1" with one identical key. An exception drops
     * only that alert.
     */
    public void categoriseAlerts(Logs logs) {
        if (logs == null || logs.getAlerts() == null)
            return;
        Set<String> keys = logs.getAlerts().keySet();
        for (String key : keys) {
            Alert a = logs.getAlert(key);
            if (a == null || a.getRead() == 1) {
                continue;
            }
            try {
                UIAlert uiAlert = new UIAlert();
                uiAlert.copy(key, a);
                String alertKey = getKey(uiAlert);
                UIAlert alreadyExist = null;
                if (alertKey != null) {
                    alreadyExist = uiAlerts.get(alertKey);
                }
                if (alreadyExist == null) {
                    if (isCriticalError(uiAlert.getCode())) {
                        // criticalErrors holds alert keys, not codes.
                        criticalErrors.add(alertKey);
                    }
                    if (uiAlert.getArgs().getBridgeId() != null && !bridgeIds.contains(uiAlert.getArgs().getBridgeId())) {
                        bridgeIds.add(uiAlert.getArgs().getBridgeId());
                    }
                    if (uiAlert.getArgs().getGatewayId() != null && !gateWayIds.contains(uiAlert.getArgs().getGatewayId())) {
                        gateWayIds.add(uiAlert.getArgs().getGatewayId());
                    }
                    uiAlerts.put(alertKey, uiAlert);
                } else {
                    alreadyExist.addSameKey(key, a.getTs());
                }

            } catch (Exception e) {
            }
        }
    }

    private boolean doGateWayHasError(String gateWayId) {
        if (gateWayIds != null) {
            return gateWayIds.contains(gateWayId);
        }
        return false;
    }

    private boolean doBridgeHasError(String bridgeId) {
        if (bridgeIds != null) {
            return bridgeIds.contains(bridgeId);
        }
        return false;
    }

    private boolean isCriticalError(String code) {
        if (code.equals(DISCON)) {
            return true;
        }
        return false;
    }

    /**
     * The key is the code plus "__" plus the id of the affected gateway, bridge, button, accessory
     * or ingredient. Alerts for different devices stay apart, e.g. "discon" on bridge b7 gives
     * "discon__b7". Other codes collapse to one entry per code.
     */
    private String getKey(UIAlert uiAlert) {
        if (uiAlert.getCode().equalsIgnoreCase(NOCON) ||
                uiAlert.getCode().equalsIgnoreCase(NODEV) ||
                uiAlert.getCode().equalsIgnoreCase(NOAUTH)) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getGatewayId();
        }
        if (uiAlert.getCode().equalsIgnoreCase(DISCON)) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getBridgeId();
        }
        if (BTNRST.equalsIgnoreCase(uiAlert.getCode())) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getButtonId();
        }
        if (BRIDGE_DISABLED.equalsIgnoreCase(uiAlert.getCode()) ||
                BRIDGE_ENABLED.equalsIgnoreCase(uiAlert.getCode())) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getBridgeName();
        }
        if (BUTTON_DISABLED.equalsIgnoreCase(uiAlert.getCode()) || BUTTON_ENABLED.equalsIgnoreCase(uiAlert.getCode())) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getBridgeName();
        }
        if (CIRCLE_NOTIFICATION.equalsIgnoreCase(uiAlert.getCode()) && uiAlert.getArgs() != null) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getAccessoryId();
        }
        if (CAMERA_POWER_ON_FAILED.equalsIgnoreCase(uiAlert.getCode()) ||
                CAMERA_POWER_OFF_FAILED.equalsIgnoreCase(uiAlert.getCode()) ||
                CAMERA_PM_ON_FAILED.equalsIgnoreCase(uiAlert.getCode()) ||
                CAMERA_PM_OFF_FAILED.equalsIgnoreCase(uiAlert.getCode()) ||
                CAMERA_REC_START_FAILED.equalsIgnoreCase(uiAlert.getCode()) && uiAlert.getArgs() != null) {
            return uiAlert.getCode() + "__" + uiAlert.getArgs().getIngredientId();
        }
        if (uiAlert.getCode() != null) {
            return uiAlert.getCode();
        }
        return uiAlert.getAlertID();
    }

    public void registerLogsUpdateListener(OnLogsUpdate ref) {
        if (onLogsChangedListener == null) {
            onLogsChangedListener = new ArrayList<WeakReference<OnLogsUpdate>>();
        }
        LAP.log(TAG, "registerLogsUpdateListener", "addRef: " + ref);
        // Registering the same object twice is ignored, since the check compares identity.
        if (contains(ref) == null) {
            WeakReference<OnLogsUpdate> weakRef = new WeakReference<OnLogsUpdate>(ref);
            LAP.log(TAG, "registerLogsUpdateListener", "addRef WeakReference:" + weakRef);
            onLogsChangedListener.add(weakRef);
        }
    }

    private WeakReference<OnLogsUpdate> contains(OnLogsUpdate testRef) {
        for (WeakReference<OnLogsUpdate> ref : onLogsChangedListener) {
            if (ref.get() == testRef) {
                return ref;
            }
        }
        return null;
    }

    public void unregisterConfigChangedListener(OnLogsUpdate ref) {
        if (onLogsChangedListener == null || onLogsChangedListener.size() == 0) {
            return;
        }
        WeakReference<OnLogsUpdate> removeRef = contains(ref);
        LAP.log(TAG, "unregisterConfigChangedListener", "removeRef=" + removeRef);
        if (removeRef != null) {
            onLogsChangedListener.remove(removeRef);
        }
    }

    /**
     * Builds {"alerts":{"<id>":{"read":1},…}} for every shown alert and every merged duplicate id.
     * It returns {} when no alerts have been built.
     */
    public String markAllAlertsAsRead() {
        JsonObject jObject = new JsonObject();
        if (uiAlerts != null) {
            JsonObject jObj = new JsonObject();
            for (UIAlert uiAlert : uiAlerts.values()) {
                jObj.add(uiAlert.getAlertID(), markRead());
                if (uiAlert.getIdenticalKey() != null && uiAlert.getIdenticalKey().size() > 0) {
                    for (String key : uiAlert.getIdenticalKey()) {
                        jObj.add(key, markRead());
                    }
                }
            }
            jObject.add("alerts", jObj);
        }
        return jObject.toString();
    }

    /**
     * The payload covers this alert and its merged duplicates.
     */
    public String markSameAlertsAsRead(UIAlert uiAlert) {
        JsonObject jObject = new JsonObject();
        if (uiAlerts != null) {
            JsonObject jObj = new JsonObject();
            jObj.add(uiAlert.getAlertID(), markRead());
            for (String key : uiAlert.getIdenticalKey()
                    ) {
                jObj.add(key, markRead());
            }
            jObject.add("alerts", jObj);
        }
        return jObject.toString();
    }

    private JsonElement markRead() {
        JsonObject jobj = new JsonObject();
        jobj.addProperty("read", 1);
        return jobj;
    }

    private static Map<String, UIAlert> sortByComparator(Map<String, UIAlert> unsortMap) {

        // Convert Map to List
        List<Map.Entry<String, UIAlert>> list = new LinkedList<Map.Entry<String, UIAlert>>(unsortMap.entrySet());

        // Sort entries by timestamp, newest first
        Collections.sort(list, new Comparator<Map.Entry<String, UIAlert>>() {
            // Newest timestamp first. An entry with a null value compares equal to anything.
            public int compare(Map.Entry<String, UIAlert> o1, Map.Entry<String, UIAlert> o2) {
                if (o2.getValue() != null && o1.getValue() != null) {
                    return o2.getValue().getTs().compareTo(o1.getValue().getTs());
                } else {
                    return 0;
                }
            }
        });

        // Copy the sorted entries into an ordered map
        Map<String, UIAlert> sortedMap = new LinkedHashMap<String, UIAlert>();
        for (Map.Entry<String, UIAlert> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }
}
