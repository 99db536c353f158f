/*
 * Package-private holder of request-sending methods that take a Request and an
 * AbstractMessageHandler; HttpTransportManager builds one instance in its constructor.
 */
package com.jalnovia.brownie.http;

import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;

public class HttpTransport {

    HttpTransport() {
    }

    void sendRequest(final Request request, final AbstractMessageHandler messageHandler) {

    }

    private void sendGetRequest(final Request request, final AbstractMessageHandler messageHandler) {

    }

    private void sendPostRequest(final Request request, final AbstractMessageHandler messageHandler) {

    }
}
