/*
 * A room group whose id and decoded name the gateway fills in from the rooms list.
 */
package com.jalnovia.harmony.discovery.model;

public class HunterDouglasRoom extends AbstractGroup {

}
