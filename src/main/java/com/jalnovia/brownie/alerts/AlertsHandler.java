/*
 * Receives Firebase value updates for alert logs and HTTP results for alert requests, and turns
 * both into EventManager events. Snapshot data is first stored through the owning AlertsManager's
 * AppDataModerator.
 */
package com.jalnovia.brownie.alerts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;

import java.util.HashMap;
import java.util.Map;

public class AlertsHandler extends AbstractMessageHandler implements ValueEventListener {

    private static final String TAG = "AlertsHandler";

    private AlertsManager alertsManager;

    public AlertsHandler(AlertsManager alertsManager) {
        this.alertsManager = alertsManager;
    }

    public void onDataChange(DataSnapshot dataSnapshot) {
        LAP.log(TAG, "onDataChange", "dataSnapshot=" + dataSnapshot.toString() + "; value=" + dataSnapshot.getValue());
        // The snapshot value is cast to a map and wrapped under a "logs" key, so {id: entry}
        // becomes {"logs": {id: entry}} before parseLogInfo sees it; a null value becomes {"logs":
        // null}.
        Map<String, Object> logValue = (Map<String, Object>) dataSnapshot.getValue();
        Map<String, Object> newValue = new HashMap<>(1);
        newValue.put("logs", logValue);
        alertsManager.getAppDataModerator().parseLogInfo(newValue);
        // Listeners are told only after parsing, with no request, response or exception attached.
        getEventManager().sendEvent(EventManager.APP_ALERT_UPDATE, EventManager.EVENT_COMPLETED, null, null, null);

    }


    public void onCancelled(DatabaseError databaseError) {

    }


    @Override
    public void handleMessage(Request request, Response response) {
        EventManager eventManager = getEventManager();
        eventManager.sendEvent(response.getEventType(), response.getEventStatus(), request, response, null);
    }

    @Override
    public void handleError(Request request, Response response, Exception e) {
        EventManager eventManager = getEventManager();
        // The event type comes from the request, not the response, so errors are reported under
        // the type the caller sent.
        eventManager.sendEvent(request.getEventType(), EventManager.EVENT_ERROR, request, response, e);
    }
}
