/*
 * Unchecked exception that only wraps the cause passed to its constructor.
 */
package com.jalnovia.brownie.exception;

public class BluetoothNotAccessibleException extends RuntimeException {
    public BluetoothNotAccessibleException(final Throwable throwable) {
        super(throwable);
    }
}
