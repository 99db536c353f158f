// Stand-in for a Philips Hue bridge on the LAN (its SSDP answer and the REST API on port 80:
// config, link-button pairing, lights, scenes) and for the N-UPnP bridge finder that lists the
// bridges (https://www.meethue.com/api/nupnp, here on 127.0.0.1:8794). Not the real bridge.
package com.jalnovia.standin.lan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HueBridge {

    public static final int NUPNP_PORT = 8794;
    /** How long the link button stays pressed, as on the bridge. */
    private static final long LINK_BUTTON_MS = 30000;
    private static final List<HueBridge> BRIDGES = new CopyOnWriteArrayList<>();
    private static boolean finder;

    public final String ip;
    public final String bridgeId;
    /** id: {type, name}, as /lights lists them. */
    public final Map<String, JsonObject> lights = new ConcurrentHashMap<>();
    /** id: the scene as /scenes/id gives it (name, lights, lightstates, appdata). */
    public final Map<String, JsonObject> scenes = new ConcurrentHashMap<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private volatile long linkButtonUntil;

    public HueBridge(String ip, String bridgeId) {
        this.ip = ip;
        this.bridgeId = bridgeId;
    }

    /** Answers SSDP (when ssdp is true; else it is found through the finder alone) and HTTP on ip:80. */
    public HueBridge start(boolean ssdp) throws IOException {
        Lan.start();
        if (ssdp) {
            Lan.listen(Lan.SSDP_PORT, ip, probe -> Lan.ssdp(probe, "http://" + ip + ":80/description.xml",
                    "uuid:2f402f80-da50-11e1-9b23-" + bridgeId.toLowerCase(), "Linux/3.14.0 UPnP/1.0 IpBridge/1.16.0",
                    "upnp:rootdevice", "urn:schemas-upnp-org:device:basic:1"));
        }
        Lan.http(ip, 80, this::handle);
        BRIDGES.add(this);
        return this;
    }

    /** The person presses the bridge's link button. */
    public void pressLinkButton() {
        linkButtonUntil = System.currentTimeMillis() + LINK_BUTTON_MS;
    }

    public Set<String> users() {
        return Collections.unmodifiableSet(users);
    }

    private Object[] handle(HttpExchange exchange) {
        String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        // path: "", "api"[, user[, resource[, id]]]
        if (path.length == 2 && "POST".equals(exchange.getRequestMethod())) {
            Lan.body(exchange);
            if (System.currentTimeMillis() > linkButtonUntil) {
                return json(error(101, "", "link button not pressed"));
            }
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder user = new StringBuilder();
            for (byte b : bytes) {
                user.append(String.format("%02x", b));
            }
            users.add(user.toString());
            JsonObject success = new JsonObject();
            success.addProperty("username", user.toString());
            JsonObject item = new JsonObject();
            item.add("success", success);
            JsonArray reply = new JsonArray();
            reply.add(item);
            return json(reply);
        }
        // Config is answered to any caller with only name, bridgeid and modelid, where a real
        // bridge gives whitelisted users its full config.
        if (path.length == 4 && "config".equals(path[3])) {
            JsonObject config = new JsonObject();
            config.addProperty("name", "Philips hue");
            config.addProperty("bridgeid", bridgeId);
            config.addProperty("modelid", "BSB002");
            return json(config);
        }
        if (path.length < 4 || !users.contains(path[2])) {
            return json(error(1, path.length > 3 ? "/" + path[3] : "/", "unauthorized user"));
        }
        Map<String, JsonObject> items = "lights".equals(path[3]) ? lights : "scenes".equals(path[3]) ? scenes : null;
        if (items == null) {
            return json(error(4, "/" + path[3], "method, GET, not available for resource, /" + path[3]));
        }
        // The request method is never checked here. A PUT to lights/id/state, which sets a light
        // on a real bridge, has six path parts and falls through to the whole list below.
        if (path.length == 5) {
            JsonObject item = items.get(path[4]);
            return item == null ? json(error(3, "/" + path[3] + "/" + path[4], "resource not available")) : json(item);
        }
        JsonObject all = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : items.entrySet()) {
            JsonObject summary = entry.getValue().deepCopy();
            summary.remove("lightstates");
            all.add(entry.getKey(), summary);
        }
        return json(all);
    }

    private static JsonArray error(int type, String address, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("address", address);
        error.addProperty("description", description);
        JsonObject item = new JsonObject();
        item.add("error", error);
        JsonArray reply = new JsonArray();
        reply.add(item);
        return reply;
    }

    private static Object[] json(Object json) {
        return new Object[] {200, "application/json", json.toString()};
    }

    /** The N-UPnP finder: every started bridge's id and address. */
    static synchronized void startFinder() throws IOException {
        if (finder) {
            return;
        }
        finder = true;
        Lan.http(Lan.HUB, NUPNP_PORT, exchange -> {
            JsonArray list = new JsonArray();
            for (HueBridge bridge : BRIDGES) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", bridge.bridgeId);
                entry.addProperty("internalipaddress", bridge.ip);
                list.add(entry);
            }
            return json(list);
        });
        System.setProperty("brownie.nupnp.url", "http://" + Lan.HUB + ":" + NUPNP_PORT + "/api/nupnp");
    }
}
