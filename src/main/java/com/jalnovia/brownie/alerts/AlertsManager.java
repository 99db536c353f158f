/*
 * Singleton that feeds alert data to the app. initFirebase registers an AlertsHandler on the
 * Firebase log node, and updateAlertSettings posts changes over HTTP, with the same handler given
 * for the result. The AppDataModerator passed at creation is where the handler stores incoming
 * logs.
 */
package com.jalnovia.brownie.alerts;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.http.HttpTransportManager;

import java.util.Objects;

/**
 * This class used to fetch the Alerts from firebase and provide respective info to UI
 */

public class AlertsManager {

    /**
     * Copied from Session.BASE_URL when the class is first loaded.
     */
    private static String baseUrl = Session.BASE_URL;
    private static AlertsManager instance;
    private AlertsHandler alertsHandler;
    private HttpTransportManager httpTransportManager;
    private AppDataModerator appDataModerator;


    private AlertsManager(AppDataModerator appDataModerator, HttpTransportManager httpTransportManager) {
        this.appDataModerator = appDataModerator;
        this.httpTransportManager = httpTransportManager;
        alertsHandler = new AlertsHandler(this);
    }

    /**
     * Arguments are used only on the first call; later calls return the existing instance.
     */
    public synchronized static AlertsManager getInstance(AppDataModerator appDataModerator, HttpTransportManager httpTransportManage) {
        if (instance == null) {
            instance = new AlertsManager(appDataModerator, httpTransportManage);
        }
        return instance;
    }

    /**
     * This method initializes the firebase connection with the URI
     * and adds a listener for changes to the log
     *
     * @param firebaseUri
     */
    public void initFirebase(String firebaseUri) {
        Objects.requireNonNull(firebaseUri, "firebaseUri is null.");
        // The log node is the URI plus "/log", e.g. a URI ending in "/users/7" reads
        // ".../users/7/log"; ordering by "read" and limiting to 30 keeps at most the first 30
        // children by that field.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(String.format("%s/log", firebaseUri));
        Query query = ref.orderByChild("read").limitToFirst(30);
        // Each call adds another listener; nothing in this class removes one.
        query.addValueEventListener(alertsHandler);
    }


    public AppDataModerator getAppDataModerator() {
        return this.appDataModerator;
    }

    public void getAlerts(String filter) {

    }

    public void updateAlertSettings() {

    }

    public void updateAlertSettings(String updateInfo) {
        Request request = new Request();
        request.setEventType(EventManager.HTTP_ALERT_UPDATE);
        request.setBody(updateInfo);
        // The endpoint is baseUrl followed by "/api/alert/update", and the raw updateInfo string
        // is sent as the body.
        request.setUri(String.format("%s/api/alert/update", baseUrl));
        httpTransportManager.sendRequest(request, alertsHandler);

    }

    public void removeAlert() {

    }

    /**
     * Only forgets the singleton, so a later getInstance builds a new instance from its new
     * arguments; it does not remove the listener added in initFirebase.
     */
    public void clearInstance() {
        instance = null;
    }
}
