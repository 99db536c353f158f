/*
 * Maps a plugin key to a newly built gateway of the matching kind. Callers reach the one eagerly
 * created factory through getInstance, because the constructor is private, and then call
 * getGateway once for each gateway they need.
 */
package com.jalnovia.harmony.discovery.factory;

import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.BelkinWemoGateway;
import com.jalnovia.harmony.discovery.model.HarmonyHubGateway;
import com.jalnovia.harmony.discovery.model.HueGateway;
import com.jalnovia.harmony.discovery.model.HunterDouglasGateway;
import com.jalnovia.harmony.discovery.model.LifxGateway;
import com.jalnovia.harmony.discovery.model.OsramGateway;
import com.jalnovia.harmony.discovery.model.SonosGateway;

public class GatewayFactory {

    private static GatewayFactory instance = new GatewayFactory();

    public static GatewayFactory getInstance() {
        return instance;
    }

    private GatewayFactory() {

    }

    /**
     * Matching is exact and case-sensitive. "hue" gives a HueGateway, but "Hue", null or any
     * unlisted key falls through to the UnknownError throw. Each call returns a new object, so
     * calling twice with "wemo" gives two distinct instances.
     */
    public AbstractGateway getGateway(String plugin) {

       if ("hue".equals(plugin)) {

           return new HueGateway();
       } else if ("sonos".equals(plugin)) {

           return new SonosGateway();
       } else if ("lifx".equals(plugin)) {

           return new LifxGateway();
       } else if ("hdoug".equals(plugin)) {

           return new HunterDouglasGateway();
       } else if ("wemo".equals(plugin)) {

           return new BelkinWemoGateway();
       } else if ("harmony".equals(plugin)) {

           return new HarmonyHubGateway();
       } else if ("lightify".equals(plugin)) {

           return new OsramGateway();
       }

       throw new UnknownError();
    }

}
