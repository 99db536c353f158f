/*
 * Models a Harmony Hub found by SSDP, built entirely from the discovery response with no follow-up
 * request. setDiscoveryResponse fills ip, location, port, usn, serviceType and id. name is never
 * assigned here, and retrieveDetails returns null.
 */
package com.jalnovia.harmony.discovery.model;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HarmonyHub extends AbstractDevice {

    public HarmonyHub () {

        // Fixed capabilities CAP_SCN, CAP_TOG and CAP_SCENES, each stored as 1.
        this.type = "hhub";
        this.capabilities = new HashMap<>(3);
        this.capabilities.put(CAP_SCN, 1);
        this.capabilities.put(CAP_TOG, 1);
        this.capabilities.put(CAP_SCENES, 1);
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        this.discoveryResponse = discoveryResponse;

        if (discoveryResponse != null) {
            this.ip = discoveryResponse.getIp();

            this.location = discoveryResponse.getProperty(AbstractDevice.PROP_LOCATION);

            // Same port extraction as BelkinWemo: the digits between the last ':' and the
            // following '/' of location, with port left null when there is no match.
            final Pattern locationPattern = Pattern.compile("(http://\\S*:)(\\d+)(/)(.*)");
            final Matcher locationMatcher = locationPattern.matcher(location);

            if (locationMatcher.find()) {
                this.port = locationMatcher.group(2);
            }

            this.usn = discoveryResponse.getProperty(AbstractDevice.PROP_USN);

            this.serviceType = discoveryResponse.getProperty(AbstractDevice.PROP_SERVICE_TYPE);

            // The id is read from the response's uuid property rather than parsed from a
            // description document as BelkinWemo does.
            this.id = discoveryResponse.getProperty(AbstractDevice.PROP_UUID);

        }
    }

    @Override
    public void assignCapabilities(DiscoveryResponse discoveryResponse) {
        throw new IllegalAccessError("HarmonyHub.assignCapabilities should not be invoked");
    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        // Returns null rather than a Callable, so this value must not be passed to
        // ExecutorService.submit, which rejects null.
        return null;
    }

    @Override
    public String toString() {
        return String.format("{ip: %s, id: %s, name: %s, usn: %s, service Type: %s, capabilities: {%s}}", ip, id, name, usn, serviceType, capabilities);
    }
}
