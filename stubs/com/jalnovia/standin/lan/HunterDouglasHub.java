// Stand-in for a Hunter Douglas PowerView hub on the LAN: answers the NetBIOS name query for its
// name on UDP 137, and its HTTP API on ip:80 (/api/userdata/, /api/rooms/, /api/scenes/, names in
// Base64). Not the real hub.
package com.jalnovia.standin.lan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HunterDouglasHub {

    /** The hub's NetBIOS name, first-level encoded as the query carries it. */
    private static final String ENCODED_NAME = "FAEEECFFCNEIHFGCDDCODA";

    public final String ip;
    public final String serial;
    public final String name;
    /** room id: room name. */
    public final Map<String, String> rooms = new LinkedHashMap<>();
    /** scene id: {name, room id}. */
    public final Map<String, String[]> scenes = new LinkedHashMap<>();

    public HunterDouglasHub(String ip, String serial, String name) {
        this.ip = ip;
        this.serial = serial;
        this.name = name;
    }

    public HunterDouglasHub start() throws IOException {
        Lan.start();
        Lan.listen(Lan.NETBIOS_PORT, ip, this::nameQuery);
        Lan.http(ip, 80, exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder json = new StringBuilder();
            if (path.equals("/api/userdata/")) {
                json.append("{\"userData\":{\"serialNumber\":\"").append(serial).append("\",\"hubName\":\"")
                        .append(b64(name)).append("\",\"ip\":\"").append(ip).append("\"}}");
            } else if (path.equals("/api/rooms/")) {
                json.append("{\"roomIds\":[],\"roomData\":[");
                for (Map.Entry<String, String> room : rooms.entrySet()) {
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(room.getKey())
                            .append(",\"name\":\"").append(b64(room.getValue())).append("\"}");
                }
                json.append("]}");
            } else if (path.equals("/api/scenes/")) {
                json.append("{\"sceneIds\":[],\"sceneData\":[");
                for (Map.Entry<String, String[]> scene : scenes.entrySet()) {
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(scene.getKey())
                            .append(",\"name\":\"").append(b64(scene.getValue()[0])).append("\",\"roomId\":")
                            .append(scene.getValue()[1]).append("}");
                }
                json.append("]}");
            } else {
                return new Object[] {404, "application/json", "{}"};
            }
            return new Object[] {200, "application/json", json.toString()};
        });
        return this;
    }

    /** A positive name query response (RFC 1002) when the query asks for this hub's name. */
    private List<byte[]> nameQuery(byte[] query) {
        List<byte[]> replies = new ArrayList<>();
        if (query.length < 50 || !new String(query, 13, 32, StandardCharsets.US_ASCII).startsWith(ENCODED_NAME)) {
            return replies;
        }
        byte[] reply = new byte[62];
        reply[0] = query[0];
        reply[1] = query[1];
        reply[2] = (byte) 0x85; // response, authoritative
        reply[7] = 1; // one answer
        System.arraycopy(query, 12, reply, 12, 38); // the name, its type and class
        reply[53] = 0x04; // TTL
        reply[55] = 6; // data length
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            reply[58 + i] = (byte) Integer.parseInt(parts[i]);
        }
        replies.add(reply);
        return replies;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
