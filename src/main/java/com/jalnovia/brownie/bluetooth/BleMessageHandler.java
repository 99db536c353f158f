/*
 * Turns each reply or connection event from the Bluetooth transport into an event on the event
 * manager, after storing any data the reply carries on the BleManager. handleMessage parses the
 * JSON body once and turns a 500 or 403 code straight into an error event. For Wi-Fi scan and
 * setup-status replies it saves the networks, the setup status and the certificate key, then
 * forwards the event with the response's own status. setPublicKey strips the certificate text
 * before it reaches the BleManager.
 */
package com.jalnovia.brownie.bluetooth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.SetupStatus;
import com.jalnovia.brownie.data.model.WifiNetwork;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BrownieBluetoothException;

import java.lang.reflect.Type;
import java.util.List;

public class BleMessageHandler extends AbstractMessageHandler {
    private static final String TAG = "BleMessageHandler";
    private BleManager bleManager = null;
    /**
     * Parse results of the most recent reply; jsonObj is reset at the start of every handleMessage
     * call.
     */
    private JsonObject jsonObj = null;
    private JsonElement jsonElement = null;

    public BleMessageHandler(final BleManager bleManager) {
        super();
        this.bleManager = bleManager;
    }

    /**
     * Removes the PEM header and footer lines and every two-character backslash-n sequence, which
     * is not a real newline, leaving the bare key text. A null key is passed through unchanged,
     * which clears the key held by the BleManager.
     */
    public void setPublicKey(String publicKey) {
        if(publicKey != null) {
            publicKey = publicKey.replace("-----BEGIN CERTIFICATE-----", "");
            publicKey = publicKey.replace("-----END CERTIFICATE-----", "");
            publicKey = publicKey.replace("\\n", "");
        }
        bleManager.setPublicKey(publicKey);
    }

    @Override
    public void handleMessage(Request request, Response response) {
        LAP.log(TAG, "handleMessage", "eventType=%d", response.getEventType());

        if(request != null && request.getMsg() != null)
        {
            // Drops whatever the BleManager has registered for this request's message, whether the
            // outcome below is a success or an error.
            bleManager.removeHandler(request.getMsg());
        }
        // Runs before any sendEvent call below; its return value is not used, and
        // this.eventManager is read directly afterwards.
        getEventManager();
        Gson gson = new GsonBuilder().serializeNulls().create();

        // Cleared so a body from an earlier call is never reused. With no body, the first use of
        // jsonObj in either branch below throws inside its try, and the event is reported as an
        // error.
        jsonObj = null;
        if (response != null && response.getResponseBody() != null) {
            jsonElement = gson.fromJson(response.getResponseBody(), JsonElement.class);
            jsonObj = jsonElement.getAsJsonObject();
            // Takes the JSON text of the code member, so a numeric 403 arrives here as the text
            // 403.
            String code = jsonObj.get("code").toString();
                // A 500 code gives an error event with no exception, and a 403 gives a "bridge
                // locked" exception. Any other code falls through to the type-specific handling.
                if (code != null && Integer.parseInt(code) == 500) {
                    this.eventManager.sendEvent(response.getEventType(), EventManager.EVENT_ERROR, request, response, null);
                    return;
                } else if (code != null && String.valueOf("403").equals(code)) {
                    this.eventManager.sendEvent(response.getEventType(),
                            EventManager.EVENT_ERROR, request, response,
                            new BrownieBluetoothException("403", "bridge locked"));
                    return;
                }
        }
        // Stale networks and key are cleared first, so a scan that fails leaves neither set.
        if (response.getEventType() == EventManager.BLE_SCAN_WIFI_NW) {
            bleManager.setWifiNetworks(null);
            bleManager.setPublicKey(null);
            try {
                Type type = new TypeToken<List<WifiNetwork>>() {
                }.getType();
                List<WifiNetwork> wifiNetworksList = null;
                setPublicKey(null);
                // data has two shapes: an object holding cert and networks, or a bare array of
                // networks with no certificate.
                if (!jsonObj.get("data").isJsonArray()) {
                    setPublicKey(jsonObj.getAsJsonObject("data").get("cert").getAsString());
                    wifiNetworksList = gson.fromJson(jsonObj.getAsJsonObject("data").get("networks"), type);
                } else {
                    wifiNetworksList = gson.fromJson(jsonObj.get("data"), type);
                }
                // An empty or null list counts as a failed scan and is reported as an error
                // instead of being stored.
                if(wifiNetworksList != null && wifiNetworksList.size() > 0) {
                    bleManager.setWifiNetworks(wifiNetworksList);
                } else {
                    this.eventManager.sendEvent(response.getEventType(), EventManager.EVENT_ERROR, request, response, new RuntimeException("wifiNetworksList is null or empty"));
                    return;
                }
            } catch (Exception e) {
                this.eventManager.sendEvent(response.getEventType(), EventManager.EVENT_ERROR, request, response, e);
                return;
            }
        } else if (response.getEventType() == EventManager.BRIDGE_SETUP_STATUS) {
            try {
                // Both the certificate and the setup status come from the same data object. With
                // no data object, nothing is stored and the event still completes normally below.
                if (jsonObj.getAsJsonObject("data") != null) {
                    setPublicKey(jsonObj.getAsJsonObject("data").get("cert").getAsString());
                    SetupStatus setupStatus = gson.fromJson(jsonObj.getAsJsonObject("data").toString(), SetupStatus.class);
                    bleManager.setSetupStatus(setupStatus);
                }
            } catch (Exception e) {
                this.eventManager.sendEvent(response.getEventType(), EventManager.EVENT_ERROR, request, response, e);
                return;
            }
        }

        // Reached only when no error was sent above; the event carries the status the transport
        // set on the response.
        this.eventManager.sendEvent(response.getEventType(), response.getEventStatus(), request, response, null);
    }

    @Override
    public void handleError(Request request, Response response, Exception e) {

    }
}
