// Stand-in for an OSRAM Lightify gateway on the LAN: on TCP ip:4000 it answers the "all lamps"
// request (command 0x13) with an 11-byte header holding the lamp count and a 50-byte record per
// lamp (address, MAC, type, name). Its NSD announcement is the host's part. Not the real gateway.
package com.jalnovia.standin.lan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LightifyGateway {

    public static final int PORT = 4000;

    /** A lamp as its record carries it. */
    public static final class Lamp {
        final byte[] mac;
        final int type;
        final String name;

        public Lamp(byte[] mac, int type, String name) {
            this.mac = mac;
            this.type = type;
            this.name = name;
        }
    }

    public final String ip;
    public final List<Lamp> lamps = new CopyOnWriteArrayList<>();

    public LightifyGateway(String ip) {
        this.ip = ip;
    }

    public LightifyGateway start() throws IOException {
        ServerSocket server = new ServerSocket(PORT, 5, InetAddress.getByName(ip));
        Lan.daemon("lightify-" + ip, () -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] request = in.readNBytes(9);
                    if (request.length == 9 && request[3] == 0x13) {
                        OutputStream out = socket.getOutputStream();
                        out.write(reply(request));
                        out.flush();
                        in.read(); // until the app closes
                    }
                } catch (IOException e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        return this;
    }

    /** The whole reply, sent in one write as the gateway does. */
    private byte[] reply(byte[] request) {
        byte[] reply = new byte[11 + 50 * lamps.size()];
        int length = reply.length - 2;
        reply[0] = (byte) length;
        reply[1] = (byte) (length >> 8);
        reply[3] = 0x13;
        System.arraycopy(request, 4, reply, 4, 4); // request id
        reply[9] = (byte) lamps.size();
        reply[10] = (byte) (lamps.size() >> 8);
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            int at = 11 + 50 * i;
            reply[at] = (byte) (i + 1);
            System.arraycopy(lamp.mac, 0, reply, at + 2, 8);
            reply[at + 10] = (byte) lamp.type;
            reply[at + 18] = 1; // online
            byte[] name = lamp.name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, reply, at + 26, Math.min(16, name.length));
        }
        return reply;
    }
}
