/*
 * Immutable record of one sent event: EventManager stores these while no observer is registered
 * and later replays their fields through sendEvent.
 */
package com.jalnovia.brownie.event;

import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;

public class Event {
    private short event;
    private short eventStatus;
    private Request request;
    private Response response;
    private Exception e;

    /**
     * Any argument may be null; values are kept as given and returned unchanged by the getters.
     */
    public Event(short event, short eventStatus, Request request, Response response, Exception e) {
        this.event = event;
        this.eventStatus = eventStatus;
        this.request = request;
        this.response = response;
        this.e = e;
    }

    public short getEvent() {
        return event;
    }

    public short getEventStatus() {
        return eventStatus;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public Exception getE() {
        return e;
    }
}
