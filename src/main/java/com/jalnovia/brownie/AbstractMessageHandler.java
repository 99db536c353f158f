/*
 * Base for message handlers: subclasses must implement handleMessage and handleError, and share a
 * lazily fetched EventManager through which they publish results. The remaining status hooks do
 * nothing unless a subclass overrides them.
 */
package com.jalnovia.brownie;

import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;

/**
 * This class is the base class that all Message Handlers will inherit from.
 */
public abstract class AbstractMessageHandler {

    protected EventManager eventManager;


    /**
     * Fetches the manager from the ApplicationManager singleton on first use and caches it, so
     * ApplicationManager.getInstance(Context) must have run before the first call.
     */
    protected EventManager getEventManager() {
        if (eventManager == null) {
            eventManager = ApplicationManager.getInstance().getEventManager();
        }
        return eventManager;
    }

    public abstract void handleMessage(Request request, Response response);

    public abstract void handleError(Request request, Response response, Exception e);

    protected void handleNotFound(Request request, Response response) {

    }

    protected void handleBadRequest(Request request, Response response) {

    }

    protected void handleUnauthorized(Request request, Response response) {

    }

    protected void handleAccessDenied(Request request, Response response) {

    }

    protected void handleServerError(Request request, Response response) {

    }

    protected void handleGatewayTimeout(Request request, Response response) {

    }

    protected void handleServiceUnavailable(Request request, Response response) {

    }
}
