/*
 * Collects bulbs from raw binary discovery replies instead of querying a hub. Each
 * setDiscoveryResponse with at least 14 bytes adds one lamp, after storing the six bytes at
 * offsets 8 to 13 as lowercase hex and, for replies of 80 bytes or more, a name from offsets 48 to
 * 79 in the reply's properties. setCapabilities matches a later reply to a lamp by those same six
 * bytes and lets that lamp assign its capabilities. enumerate then drops lamps that have no
 * capabilities and returns the gateway only if any remain. There is no pairing: both pairing calls
 * throw.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.Logger;
import com.jalnovia.harmony.discovery.PairingMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class LifxGateway extends AbstractGateway {

    public static final byte[] LIFX_GET_PACKET = { 0x24, 0x0, 0x0, 0x34, 0x6c, 0x6f, 0x67, 0x69, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x65, 0x0, 0x0, 0x0 };
    public static final byte[] LIFX_GET_VERSION_PACKET = { 0x24, 0x0, 0x0, 0x34, 0x6c, 0x6f, 0x67, 0x69, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x20, 0x0, 0x0, 0x0 };

    /**
     * Property keys under which extractDetails stores the bulb name and the hex address in the
     * discovery response.
     */
    public static final String NAME = "name";
    public static final String MAC_ADDRESS = "mac_address";

    public LifxGateway() {
        super();
        this.plugin = "lifx";
        // The udn is a constant, so every instance of this gateway has the same one.
        this.udn = "lifx-gateway";
        this.prio = 1;
        this.scanMethod = "lifx";
        this.name = "LifX";
    }

    @Override
    public Callable<Void> startPairing(PairingMonitor monitor) {
        // no op
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopPairing() {
        // no op
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePairStopped() {
        // no op
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        // The list is created before the length check, so even a reply that is too short leaves an
        // empty list. A null discoveryResponse throws here. A bulb that answers twice is added
        // twice, because nothing checks for duplicates.
        if (devices == null) {
            devices = new ArrayList<AbstractDevice>();
        }
        byte[] rawResponse = discoveryResponse.getRawResponse();
        // 14 bytes is the least that covers offsets 8 to 13, which extractDetails reads.
        if (rawResponse == null || rawResponse.length < 14) {
            return;
        }
        // Extract the response properties like name and MAC Address.
        extractDetails(discoveryResponse);
        // create the lamp.
        LifxLamp lifxLamp = new LifxLamp();
        // The lamp gets the same response, whose properties now hold the hex address and, for long
        // replies, the name.
        lifxLamp.setDiscoveryResponse(discoveryResponse);
        devices.add(lifxLamp);
    }

    @Override
    public boolean isAvailable(String ip) {
        // True when any collected bulb has exactly this address.
        if (devices == null || devices.size() == 0) {
            return false;
        } else {
            boolean isAvailable = false;
            for (AbstractDevice device : devices) {
                if (device.getIp().equals(ip)) {
                    isAvailable = true;
                    break;
                }
            }
            return isAvailable;
        }
    }

    @Override
    public Callable<AbstractGateway> enumerate() {
        return new Callable<AbstractGateway>() {
            @Override
            public AbstractGateway call() throws Exception {
                // Returns null, not this gateway, when there are no bulbs. The callers of Hue's
                // enumerate get null only when no Callable is made, which is a different case.
                if (devices == null || devices.size() == 0) {
                    return null;
                } else {
                    Iterator<AbstractDevice> it = devices.iterator();
                    while (it.hasNext()) {
                        AbstractDevice device = it.next();
                        HashMap<String, Object> capabilities = device.getCapabilities();
                        if (capabilities == null || capabilities.size() == 0) {
                            // Removal goes through the iterator so the loop can carry on over the
                            // same list. A lamp dropped here comes back only through a new
                            // discovery reply.
                            it.remove();
                        }
                    }
                    if (devices.size() == 0) {
                        return null;
                    } else {
                        return LifxGateway.this;
                    }
                }
            }
        };
    }

    @Override
    public int getIncompleteList() {
        // Always 0, whatever state the bulbs are in.
        return 0;
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // no op
    }

    @Override
    public void setCapabilities(DiscoveryResponse discoveryResponse) {
        byte[] macAddressBytes = new byte[6];
        int i = 0;
        int j = 0;
        byte[] response = discoveryResponse.getRawResponse();
        // The same 14-byte limit as setDiscoveryResponse. Shorter replies change nothing.
        if (response == null || response.length < 14) {
            return;
        }
        // Copies offsets 8 to 13, so bytes d0 73 d5 01 02 03 become "d073d5010203".
        for (i = 8, j = 0; i < 14; i++, j++) {
            macAddressBytes[j] = response[i];
        }

        String macAddress = getLifxMacAddress(macAddressBytes);

        if (devices != null && devices.size() > 0) {
            for (AbstractDevice device : devices) {
                // Only the first lamp whose stored address matches receives the capabilities. A
                // reply with no match changes nothing, and a lamp with a null address never
                // matches.
                if (macAddress.equals(device.getMacAddress())) {
                    device.assignCapabilities(discoveryResponse);
                    break;
                }
            }
        }
    }

    private void extractDetails(DiscoveryResponse discoveryResponse) {
        //create properties for DiscoveryResponse
        if (discoveryResponse.getProperties() == null) {
            // Two slots cover the two properties set below.
            discoveryResponse.createProperties(2);
        }

        byte[] macAddressBytes = new byte[6];
        int i = 0;
        int j = 0;
        byte[] response = discoveryResponse.getRawResponse();
        String responseString = new String(response);

        for (i = 8, j = 0; i < 14; i++, j++) {
            macAddressBytes[j] = response[i];
        }
        String macAddress = getLifxMacAddress(macAddressBytes);
        discoveryResponse.setProperty(LifxGateway.MAC_ADDRESS, macAddress);
        // The name is read only from replies of 80 bytes or more. The 32 bytes are decoded with
        // the default charset, and trim removes NUL padding because it strips every char up to
        // U+0020.
        if (response.length >= 80) {
            byte[] bulbNameBytes = new byte[32];
            for (i = 48, j = 0; i < 80; i++, j++) {
                bulbNameBytes[j] = response[i];
            }
            String bulbName = new String(bulbNameBytes);
            bulbName = bulbName.trim();
            bulbName = getLifxBulbName(bulbName, macAddress);
            discoveryResponse.setProperty(LifxGateway.NAME, bulbName);
        }
    }

    private String getLifxMacAddress(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The 0xFF mask stops sign extension, so byte -1 becomes "ff" rather than an index
            // error. The high nibble is written first, then the low one.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).trim();
    }

    private String getLifxBulbName(String bulbName, String macAddress) {
        // A blank name, or the string of twelve zeros, falls back to a fixed label plus
        // substring(6) of the 12-digit address, so "d073d5010203" gives the label followed by
        // "010203".
        if (!("".equals(bulbName.trim())) && !("000000000000".equals(bulbName.trim()))) {
            return bulbName.trim();
        } else {
            Logger.debug("Lifx Gateway", "getLifxBulbName", String.format("LIFX Bulb %s", macAddress.substring(6)));
            return String.format("LIFX Bulb %s", macAddress.substring(6));
        }
    }
}
