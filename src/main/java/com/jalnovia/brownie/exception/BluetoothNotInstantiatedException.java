/*
 * Unchecked marker exception with no message or cause of its own.
 */
package com.jalnovia.brownie.exception;

public class BluetoothNotInstantiatedException extends RuntimeException {
}
