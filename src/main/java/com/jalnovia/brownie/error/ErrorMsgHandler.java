/*
 * Extends AbstractMessageHandler with empty handleMessage and handleError bodies, so calls to
 * either method return without acting.
 */
package com.jalnovia.brownie.error;

import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;

public class ErrorMsgHandler extends AbstractMessageHandler {
    @Override
    public void handleMessage(Request request, Response response) {

    }

    @Override
    public void handleError(Request request, Response response, Exception ex) {

    }
}
