// Stand-in for a LIFX bulb on the LAN: answers GetLight (101) with LightState (107) and
// GetVersion (32) with StateVersion (33) over UDP port 56700. Not the real bulb.
package com.jalnovia.standin.lan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LifxBulb {

    public final String ip;
    public final byte[] mac;
    public final String label;
    public final int product;

    public LifxBulb(String ip, byte[] mac, String label, int product) {
        this.ip = ip;
        this.mac = mac;
        this.label = label;
        this.product = product;
    }

    public LifxBulb start() throws IOException {
        Lan.start();
        Lan.listen(Lan.LIFX_PORT, ip, this::answer);
        return this;
    }

    private List<byte[]> answer(byte[] request) {
        List<byte[]> replies = new ArrayList<>();
        if (request.length < 36) {
            return replies;
        }
        int type = (request[32] & 0xFF) | (request[33] & 0xFF) << 8;
        if (type == 101) {
            byte[] state = packet(request, 107, 88);
            byte[] name = label.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, state, 48, Math.min(32, name.length));
            state[46] = (byte) 0xFF; // power on
            state[47] = (byte) 0xFF;
            replies.add(state);
        } else if (type == 32) {
            byte[] version = packet(request, 33, 48);
            version[36] = 1; // vendor
            version[40] = (byte) product;
            replies.add(version);
        }
        return replies;
    }

    /** A header answering request: size, protocol, the request's source and sequence, this bulb as target. */
    private byte[] packet(byte[] request, int type, int size) {
        byte[] packet = new byte[size];
        packet[0] = (byte) size;
        packet[1] = (byte) (size >> 8);
        packet[2] = 0x00;
        packet[3] = 0x14; // protocol 1024, addressable
        System.arraycopy(request, 4, packet, 4, 4);
        System.arraycopy(mac, 0, packet, 8, 6);
        packet[23] = request[23];
        packet[32] = (byte) type;
        packet[33] = (byte) (type >> 8);
        return packet;
    }
}
