package com.jalnovia.harmony.discovery.exception;

/**
 * Checked discovery failure carrying an error code such as "DD0001".
 */
public class DiscoveryException extends Exception {

    private final String errorCode;

    public DiscoveryException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
