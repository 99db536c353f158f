package com.garnelix.lip.network;

/**
 * Base of the SDK's callbacks; ErrorCode tells why a request failed.
 */
public interface IListener {

    enum ErrorCode {
        /** No connection to the service. */
        NETWORK_ERROR,
        /** The service did not answer in time. */
        TIMEOUT,
        /** The token was refused (HTTP 401). */
        UNAUTHORIZED,
        /** The service refused the request, e.g. a wrong password (HTTP 403). */
        FORBIDDEN,
        /** Any other 4xx answer. */
        BAD_REQUEST,
        /** A 5xx answer or a reply that could not be read. */
        SERVER_ERROR,
        /** No account token is stored. */
        NO_TOKEN,
        /** LIPSdk.initialize has not been called yet. */
        NOT_INITIALIZED
    }
}
