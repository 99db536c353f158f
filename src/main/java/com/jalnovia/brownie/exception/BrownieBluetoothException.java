package com.jalnovia.brownie.exception;

/**
 * Unchecked Bluetooth failure carrying an error code, e.g. "E0001" for a bad request or "403"
 * for a locked bridge.
 */
public class BrownieBluetoothException extends RuntimeException {
    private final String errorCode;

    public BrownieBluetoothException(final String errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
