/*
 * Callback to which EventManager posts each event, with its status, request, response and
 * exception.
 */
package com.jalnovia.brownie.event;

import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;

public interface IEventObserver {
    void onEventReceived(final short event, final short eventStatus, final Request request, final Response response, final Exception exception);
}
