package com.jalnovia.brownie.exception;

/**
 * Unchecked HTTP transport failure carrying an error code such as "BHTE0001" and the cause.
 */
public class BrownieHttpTransportException extends RuntimeException {
    private final String errorCode;

    public BrownieHttpTransportException(final String errorCode, final String message,
                                         final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
