/*
 * Unchecked exception that adds nothing beyond a caller-supplied message.
 */
package com.jalnovia.harmony.discovery.exception;

public class MissingValueException extends RuntimeException {

    public MissingValueException(String message) {
        super(message);
    }
}
