/*
 * Carries a request's result back to event observers: event type and status, body, status code and
 * message as strings, and an untyped extra.
 */
package com.jalnovia.brownie.common;

public class Response
{
    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    public short getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(short eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseStatusCode() {
        return responseStatusCode;
    }

    public void setResponseStatusCode(String responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public String getResponseStatusMessage() {
        return responseStatusMessage;
    }

    public void setResponseStatusMessage(String responseStatusMessage) {
        this.responseStatusMessage = responseStatusMessage;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    private short eventType;
    private short eventStatus;
    private String responseBody;
    private String responseStatusCode;
    private String responseStatusMessage;
    /**
     * Untyped payload that readers cast to whatever the producer stored; all fields stay 0 or null
     * until they are set.
     */
    private Object extra;
}
