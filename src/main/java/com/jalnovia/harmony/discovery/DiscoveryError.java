/*
 * Error-code constants for discovery, including unsupported Hue scenes.
 */
package com.jalnovia.harmony.discovery;

public class DiscoveryError {
    public final static String HUE_SCENES_NOT_SUPPORTED = "DDE0001";
}
