/*
 * A scene whose prefixed id, decoded name and room list are set by the gateway.
 */
package com.jalnovia.harmony.discovery.model;

public class HunterDouglasScene extends AbstractScene {

}
