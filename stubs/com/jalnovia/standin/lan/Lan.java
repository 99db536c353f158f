// Stand-in for the home network segment: the SSDP multicast group (239.255.255.250:1900) and the
// limited broadcast address (255.255.255.255, ports 56700 and 137), as one hub on loopback that
// hands each datagram to every stand-in device listening on that port; each device answers from
// its own 127.0.0.x address, as a device on the LAN would. Not a real network.
package com.jalnovia.standin.lan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * {@link #start()} binds the hub on 127.0.0.1 and points the app's settings at the stand-ins:
 * brownie.ssdp.host and brownie.broadcast.host (the hub), brownie.nupnp.url (the bridge finder of
 * {@link HueBridge}) and brownie.fritzbox.host ({@link FritzBox#IP}).
 */
public final class Lan {

    public static final String HUB = "127.0.0.1";
    public static final int SSDP_PORT = 1900;
    public static final int LIFX_PORT = 56700;
    public static final int NETBIOS_PORT = 137;

    private static final class Listener {
        final DatagramSocket socket;
        final Function<byte[], List<byte[]>> answer;

        Listener(DatagramSocket socket, Function<byte[], List<byte[]>> answer) {
            this.socket = socket;
            this.answer = answer;
        }
    }

    private static final Map<Integer, List<Listener>> LISTENERS = new ConcurrentHashMap<>();

    private Lan() {
    }

    /** Binds the hub (once) and sets the system properties the app reads for these addresses. */
    public static synchronized void start() throws IOException {
        if (!LISTENERS.isEmpty()) {
            return;
        }
        for (int port : new int[] {SSDP_PORT, LIFX_PORT, NETBIOS_PORT}) {
            LISTENERS.put(port, new CopyOnWriteArrayList<>());
            DatagramSocket hub = new DatagramSocket(new InetSocketAddress(HUB, port));
            daemon("lan-hub-" + port, () -> forward(hub, port));
        }
        System.setProperty("brownie.ssdp.host", HUB);
        System.setProperty("brownie.broadcast.host", HUB);
        System.setProperty("brownie.fritzbox.host", FritzBox.IP);
        HueBridge.startFinder();
    }

    /** A device at ip hears what is sent to the port; answer gives its replies (none: empty). */
    public static void listen(int port, String ip, Function<byte[], List<byte[]>> answer) throws IOException {
        LISTENERS.get(port).add(new Listener(new DatagramSocket(new InetSocketAddress(ip, 0)), answer));
    }

    private static void forward(DatagramSocket hub, int port) {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                hub.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            SocketAddress sender = packet.getSocketAddress();
            for (Listener listener : LISTENERS.get(port)) {
                for (byte[] reply : listener.answer.apply(data)) {
                    try {
                        listener.socket.send(new DatagramPacket(reply, reply.length, sender));
                    } catch (IOException e) {
                        // the scanner has closed its socket: nobody listens any more
                    }
                }
            }
        }
    }

    /** The SSDP reply to an M-SEARCH for st: one reply per type of the device that matches. */
    static List<byte[]> ssdp(byte[] probe, String location, String usn, String server, String... types) {
        String text = new String(probe, StandardCharsets.UTF_8);
        List<byte[]> replies = new ArrayList<>();
        if (!text.startsWith("M-SEARCH")) {
            return replies;
        }
        java.util.regex.Matcher st = java.util.regex.Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(text);
        String wanted = st.find() ? st.group(1) : "";
        for (String type : types) {
            if (wanted.equals("ssdp:all") || wanted.equals(type)) {
                replies.add(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=100\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: " + server + "\r\nST: " + type + "\r\nUSN: " + usn + "::" + type + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return replies;
    }

    /** An HTTP server on ip:port whose handler returns {status, content type, body}. */
    static HttpServer http(String ip, int port, Function<HttpExchange, Object[]> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "lan-" + ip + ":" + port);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            Object[] reply;
            try {
                reply = handler.apply(exchange);
            } catch (RuntimeException e) {
                reply = new Object[] {500, "text/plain", String.valueOf(e)};
            }
            byte[] body = ((String) reply[2]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String body(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void daemon(String name, Runnable run) {
        Thread thread = new Thread(run, name);
        thread.setDaemon(true);
        thread.start();
    }
}
