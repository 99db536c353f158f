package com.jalnovia.brownie.discovery;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;

/**
 * Register to Discovery module to handle message from it.
 * Dispatch all message to view layer by using {@link EventManager#sendEvent(short, short, Request, Response, Object)}.
 */

public class DiscoveryHandler extends AbstractMessageHandler {
    private static final String TAG = "DiscoveryHandler";
    /**
     * Fetched from ApplicationManager on the first message rather than at construction.
     */
    private EventManager eventManager;

    /**
     * Synchronized so the lookup and dispatch run one message at a time; every message is
     * forwarded with its own event type and status.
     */
    @Override
    public synchronized void handleMessage(Request request, Response response) {
        LAP.log(TAG, "handleMessage", "response.getEventType()=%d", response.getEventType());

        if (eventManager == null) {
            eventManager = ApplicationManager.getInstance().getEventManager();
        }
        eventManager.sendEvent(response.getEventType(), response.getEventStatus(), request, response, null);
    }

    /**
     * Errors reported by the discovery module are dropped.
     */
    @Override
    public void handleError(Request request, Response response, Exception ex) {
    }
}
