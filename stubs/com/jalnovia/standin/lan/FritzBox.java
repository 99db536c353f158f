// Stand-in for an AVM FRITZ!Box router (fritz.box) with smart plugs: the session login
// (login_sid.lua: challenge, response = challenge-md5(UTF-16LE "challenge-password")) and the
// home automation device list (homeautoswitch.lua getdevicelistinfos), on 127.0.0.10:80. Not the
// real router.
package com.jalnovia.standin.lan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FritzBox {

    public static final String IP = "127.0.0.10";
    private static final String NO_SESSION = "0000000000000000";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String user;
    public final String password;
    /** AIN: name, for the plugs (devices with a switch). */
    public final Map<String, String> plugs = new LinkedHashMap<>();
    /**
     * These session IDs never expire and are never removed, unlike a real FRITZ!Box, whose SIDs
     * time out after a period of inactivity.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private volatile String challenge = hex(4);

    public FritzBox(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public FritzBox start() throws IOException {
        Lan.start();
        Lan.http(IP, 80, exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/login_sid.lua")) {
                String sid = NO_SESSION;
                String response = query.get("response");
                if (response != null && response.equals(challenge + "-" + md5(challenge + "-" + password))
                        && (user.isEmpty() || user.equals(query.get("username")))) {
                    sid = hex(8);
                    sessions.add(sid);
                }
                if (response != null) {
                    challenge = hex(4); // each answer uses up the challenge
                }
                // BlockTime is always 0 and Rights is always empty here, whatever the login
                // result; a real FRITZ!Box reports a growing block time after failed logins.
                return new Object[] {200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><SessionInfo><SID>" + sid
                        + "</SID><Challenge>" + challenge + "</Challenge><BlockTime>0</BlockTime><Rights></Rights></SessionInfo>"};
            }
            if (path.equals("/webservices/homeautoswitch.lua") && "getdevicelistinfos".equals(query.get("switchcmd"))) {
                if (!sessions.contains(query.get("sid"))) {
                    return new Object[] {403, "text/plain", "Forbidden"};
                }
                StringBuilder xml = new StringBuilder("<devicelist version=\"1\">");
                int id = 16;
                for (Map.Entry<String, String> plug : plugs.entrySet()) {
                    // Every plug is reported as present and switched off in manual mode, with
                    // fixed firmware and product values, whatever state a real device would
                    // report.
                    xml.append("<device identifier=\"").append(plug.getKey()).append("\" id=\"").append(id++)
                            .append("\" functionbitmask=\"2944\" fwversion=\"04.16\" manufacturer=\"AVM\" productname=\"FRITZ!DECT 200\">")
                            .append("<present>1</present><name>").append(SonosPlayer.escape(plug.getValue())).append("</name>")
                            .append("<switch><state>0</state><mode>manuell</mode><lock>0</lock></switch></device>");
                }
                return new Object[] {200, "text/xml", xml.append("</devicelist>").toString()};
            }
            return new Object[] {404, "text/plain", "Not Found"};
        });
        return this;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_16LE))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
