/*
 * Unchecked exception whose only content is the message passed to its constructor.
 */
package com.jalnovia.harmony.discovery.exception;

public class ObjectNullOrEmptyException extends RuntimeException {

    public ObjectNullOrEmptyException(String message) {

        super(message);
    }
}
