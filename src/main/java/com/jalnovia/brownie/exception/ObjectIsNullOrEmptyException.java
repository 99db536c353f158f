/*
 * Unchecked exception whose only data is the message given when it is built.
 */
package com.jalnovia.brownie.exception;

public class ObjectIsNullOrEmptyException extends RuntimeException {
    public ObjectIsNullOrEmptyException(String message) {
        super(message);
    }
}
