// Stand-in for the app's cloud backend (R.string.corazonURL): environment config, sign-in and the
// account updates the app posts, answered on loopback and reflected into the Firebase stand-in's
// tree. A plain stand-in that lets the app run, not the real service.
package com.jalnovia.standin.cloud;

import com.garnelix.lip.standin.SignInServer;
import com.google.firebase.auth.TokenRegistry;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Endpoints (JSON; every reply is a JSON object, "{}" when there is nothing to say):
 * GET /api/brownie-android/config, POST /api/sign-in, /api/sign-out and /api/log (no token needed),
 * and with "Authorization: Bearer at" (401 without a live one; 500 on a malformed body):
 * /api/accept, /api/alert/update, /api/bridge/update, /api/button/update, /api/gateway/update,
 * /api/gateway/refresh, /api/gateway/discover, /api/gateway/pair, /api/ingredient/update,
 * /api/sys/execute-recipe, /api/sys/set-state, /api/sys/start-add-button, /api/sys/stop-add-button,
 * /api/sys/start-update-button, /api/sys/stop-update-button, /api/sys/command,
 * /api/convert-sonos-favorites. GET /pair/{code} is the linking page that /api/gateway/pair hands
 * out: it adds the cloud gateway and redirects to the app's redirect URI. GET /coaching/{video},
 * /legal/{page}, /support and /support/{page} (no token) serve the files kept beside this class.
 * An account's tree lives at {@link #databaseUrl(String)} in the Firebase stand-in: cfg/app,
 * cfg/sys and log.
 */
public final class CloudServer {

    public static final int DEFAULT_PORT = 8790;
    /** The Firebase stand-in's database root that sign-in hands out as svcs.db. */
    public static final String DATABASE_ROOT = "http://127.0.0.1:8791";
    /** The sign-in stand-in's address when it is not running in this process. */
    private static final String SIGN_IN_DEFAULT = "http://127.0.0.1:8792";
    private static final long TOKEN_TTL_SECONDS = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String email;
        final String uid;
        final Set<String> registrations = ConcurrentHashMap.newKeySet();

        Account(String email, String uid) {
            this.email = email;
            this.uid = uid;
        }
    }

    private static final class Session {
        final Account account;
        final long expiresAt;

        Session(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Pairing {
        final Account account;
        final String plugin;
        final String redirect;
        final String errorRedirect;

        Pairing(Account account, String plugin, String redirect, String errorRedirect) {
            this.account = account;
            this.plugin = plugin;
            this.redirect = redirect;
            this.errorRedirect = errorRedirect;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Session> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Pairing> PAIRINGS = new ConcurrentHashMap<>();
    private static final List<String> LOGS = new CopyOnWriteArrayList<>();
    private static JsonObject seed;
    private static HttpServer server;
    private static ExecutorService executor;
    private static String baseUrl;

    private CloudServer() {
    }

    /**
     * Loads seed.json (a class-path resource beside this class), writes each seeded account's
     * tree, then serves on loopback.
     *
     * @param port 0 picks a free port
     * @return the port
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        try (InputStream in = CloudServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("accounts").entrySet()) {
            JsonObject tree = entry.getValue().getAsJsonObject().deepCopy();
            Account account = new Account(entry.getKey(), tree.remove("uid").getAsString());
            ACCOUNTS.put(account.email.toLowerCase(), account);
            ref(account, "").setValue(tree);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloud-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", CloudServer::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        ACCOUNTS.clear();
        TOKENS.clear();
        PAIRINGS.clear();
        LOGS.clear();
    }

    /** e.g. http://127.0.0.1:8790; null before start. */
    public static String baseUrl() {
        return baseUrl;
    }

    /** The account's database URL ({db}: its tree holds cfg/app, cfg/sys and log), or null. */
    public static String databaseUrl(String email) {
        Account account = email == null ? null : ACCOUNTS.get(email.toLowerCase());
        return account == null ? null : databaseUrl(account);
    }

    /** The database URL of the account a live access token (at) belongs to, or null. */
    public static String databaseUrlForToken(String accessToken) {
        Session session = live(accessToken);
        return session == null ? null : databaseUrl(session.account);
    }

    /** The account's whole tree now (maps of Long, Double, Boolean, String), or null. */
    public static Object accountTree(String email) {
        String url = databaseUrl(email);
        return url == null ? null
                : FirebaseDatabase.getInstance().getReferenceFromUrl(url).get().getResult().getValue();
    }

    /** The bodies posted to /api/log, oldest first. */
    public static List<String> postedLogs() {
        return new ArrayList<>(LOGS);
    }

    /** The push registration tokens the account's sign-ins sent as reg. */
    public static Set<String> registrations(String email) {
        Account account = email == null ? null : ACCOUNTS.get(email.toLowerCase());
        return account == null ? Collections.<String>emptySet() : new HashSet<>(account.registrations);
    }

    private static String databaseUrl(Account account) {
        return DATABASE_ROOT + "/accounts/" + account.uid;
    }

    private static DatabaseReference ref(Account account, String path) {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(databaseUrl(account) + "/" + path);
    }

    private static Session live(String accessToken) {
        Session session = accessToken == null ? null : TOKENS.get(accessToken);
        return session != null && session.expiresAt > System.currentTimeMillis() ? session : null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/pair/")) {
                pairPage(exchange, path.substring("/pair/".length()));
                return;
            }
            if (path.startsWith("/coaching/") || path.startsWith("/legal/") || path.matches("/support(/.*)?")) {
                file(exchange, path.substring(1));
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonObject request = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            switch (path) {
                case "/api/brownie-android/config":
                    json(exchange, 200, environment());
                    return;
                case "/api/log":
                    LOGS.add(body);
                    json(exchange, 200, new JsonObject());
                    return;
                case "/api/sign-in":
                    signIn(exchange, request);
                    return;
                case "/api/sign-out":
                    signOut(exchange, request);
                    return;
                default:
                    break;
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            Session session = header != null && header.startsWith("Bearer ")
                    ? live(header.substring("Bearer ".length()).trim()) : null;
            if (session == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                json(exchange, 401, error("unauthorized"));
                return;
            }
            JsonObject reply = update(session.account, path, request);
            // An endpoint names what it does not know (a gateway the account lacks) as its error.
            json(exchange, reply.has("error") ? 404 : 200, reply);
        } catch (RuntimeException e) {
            json(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject environment() {
        String signIn = signInBase();
        JsonObject lids = new JsonObject();
        lids.addProperty("baseUrl", signIn);
        lids.addProperty("webssoUrl", signIn + "/oauth/authorize");
        lids.addProperty("accountInfoUrl", signIn + "/account");
        JsonObject svcs = new JsonObject();
        svcs.addProperty("ws", baseUrl);
        svcs.addProperty("db", DATABASE_ROOT + "/");
        svcs.addProperty("lip", signIn);
        svcs.add("lids", lids);
        svcs.add("sus", sus());
        JsonObject config = seed.getAsJsonObject("environment").deepCopy();
        JsonObject support = new JsonObject();
        support.addProperty("homeKit", baseUrl + "/support/homekit");
        config.add("support", support);
        config.add("svcs", svcs);
        return config;
    }

    private static JsonObject sus() {
        JsonObject sus = seed.getAsJsonObject("sus").deepCopy();
        sus.addProperty("url", baseUrl + "/sus");
        return sus;
    }

    private static String signInBase() {
        return SignInServer.baseUrl() != null ? SignInServer.baseUrl() : SIGN_IN_DEFAULT;
    }

    /** Checks the sign-in service's access token, then issues this server's token and a Firebase one. */
    private static void signIn(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject lip = request.has("lip") ? request.getAsJsonObject("lip") : new JsonObject();
        String email = SignInServer.emailForAccessToken(string(lip, "at"));
        if (email == null) {
            json(exchange, 401, error("invalid_lip_token"));
            return;
        }
        Account account = ACCOUNTS.computeIfAbsent(email.toLowerCase(), key -> {
            Account created = new Account(email, "acct-" + randomToken(9));
            JsonObject user = new JsonObject();
            user.addProperty("email", email);
            // The names given at sign-up, as the sign-in service holds them.
            SignInServer.Account signedUp = SignInServer.getAccount(email);
            if (signedUp != null) {
                user.addProperty("first", signedUp.getFirstName());
                user.addProperty("last", signedUp.getLastName());
            }
            JsonObject app = new JsonObject();
            app.addProperty("created", System.currentTimeMillis());
            app.add("user", user);
            ref(created, "cfg/app").setValue(app);
            return created;
        });
        if (string(request, "oldReg") != null) {
            account.registrations.remove(string(request, "oldReg"));
        }
        if (string(request, "reg") != null) {
            account.registrations.add(string(request, "reg"));
        }
        String accessToken = randomToken(24);
        TOKENS.put(accessToken, new Session(account, System.currentTimeMillis() + TOKEN_TTL_SECONDS * 1000));

        JsonObject svcs = new JsonObject();
        svcs.addProperty("ws", baseUrl);
        svcs.addProperty("db", databaseUrl(account));
        svcs.addProperty("lip", signInBase());
        svcs.add("sus", sus());
        JsonObject ver = seed.getAsJsonObject("version").deepCopy();
        ver.addProperty("url", baseUrl + "/app");
        JsonObject cfg = new JsonObject();
        cfg.add("svcs", svcs);
        cfg.add("ver", ver);
        JsonObject reply = new JsonObject();
        reply.addProperty("at", accessToken);
        reply.addProperty("ft", TokenRegistry.issue(account.uid));
        reply.addProperty("ttl", TOKEN_TTL_SECONDS);
        reply.add("cfg", cfg);
        json(exchange, 200, reply);
    }

    /** Ends the token it is sent with, if any, and drops the push registration. */
    private static void signOut(HttpExchange exchange, JsonObject request) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header != null && header.startsWith("Bearer ")
                ? TOKENS.remove(header.substring("Bearer ".length()).trim()) : null;
        if (session != null && string(request, "reg") != null) {
            session.account.registrations.remove(string(request, "reg"));
        }
        json(exchange, 200, new JsonObject());
    }

    /** The endpoints that need a token; each returns its reply body. */
    private static JsonObject update(Account account, String path, JsonObject request) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/api/accept": {
                JsonObject current = seed.getAsJsonObject("environment").getAsJsonObject("policies");
                Map<String, Object> accepted = new HashMap<>();
                for (JsonElement name : request.getAsJsonArray("policies")) {
                    if (current.has(name.getAsString())) {
                        accepted.put(name.getAsString(), current.get(name.getAsString()));
                    }
                }
                ref(account, "cfg/app/policies").updateChildren(accepted);
                break;
            }
            case "/api/alert/update":
                mergeEach(account, "log", request.getAsJsonObject("alerts"), false);
                break;
            case "/api/bridge/update":
                mergeEach(account, "cfg/app/bridges", request.getAsJsonObject("bridges"), true);
                break;
            case "/api/button/update":
                // Naming a switch is the last step of adding it: a named switch is no longer new.
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("buttons").entrySet()) {
                    if (entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("name")) {
                        entry.getValue().getAsJsonObject().addProperty("new", 0);
                    }
                }
                mergeEach(account, "cfg/app/buttons", request.getAsJsonObject("buttons"), true);
                break;
            case "/api/gateway/update":
                // Each stored gateway is stamped with the time, as a refresh stamps it.
                for (JsonElement gateway : object(request, "gateways").asMap().values()) {
                    if (gateway.isJsonObject()) {
                        gateway.getAsJsonObject().addProperty("lastUpdated", System.currentTimeMillis());
                    }
                }
                mergeEach(account, "cfg/app/gateways", object(request, "gateways"), true);
                // A scan's result also carries what the bridge needs to reach each local gateway;
                // a removed gateway loses it.
                for (Map.Entry<String, JsonElement> entry : object(request, "gateways").entrySet()) {
                    if (entry.getValue().isJsonNull()) {
                        ref(account, "cfg/sys/gws/" + entry.getKey()).setValue(null);
                    }
                }
                for (Map.Entry<String, JsonElement> entry : object(request, "data").entrySet()) {
                    ref(account, "cfg/sys/gws/" + entry.getKey()).setValue(entry.getValue());
                }
                break;
            case "/api/ingredient/update":
                updateIngredients(account, request.getAsJsonObject("ingredients"));
                break;
            case "/api/sys/execute-recipe": {
                JsonObject event = new JsonObject();
                event.addProperty("btn", string(request, "button"));
                event.addProperty("ev", string(request, "event"));
                event.addProperty("src", string(request, "bridge"));
                event.addProperty("ts", System.currentTimeMillis());
                ref(account, "cfg/app/lastEvent").setValue(event);
                break;
            }
            case "/api/sys/set-state": {
                JsonObject event = new JsonObject();
                event.addProperty("ev", "set-state");
                event.addProperty("src", string(request, "bridge"));
                event.addProperty("ts", System.currentTimeMillis());
                event.add("group", request.get("group"));
                event.add("state", request.get("state"));
                ref(account, "cfg/app/lastEvent").setValue(event);
                break;
            }
            case "/api/sys/start-add-button":
                setBridgeMode(account, "addButtonMode", 1);
                break;
            case "/api/sys/stop-add-button":
                setBridgeMode(account, "addButtonMode", 0);
                break;
            case "/api/sys/start-update-button":
                setBridgeMode(account, "updateButtonMode", 1);
                break;
            case "/api/sys/stop-update-button":
                setBridgeMode(account, "updateButtonMode", 0);
                break;
            case "/api/sys/command":
                if ("png".equals(string(request, "op"))) {
                    ping(account, string(request, "br"));
                }
                break;
            case "/api/gateway/refresh": {
                // The service asks the account's gateway again and stamps its entry with the time.
                Object gateways = ref(account, "cfg/app/gateways").get().getResult().getValue();
                String id = string(request, "gatewayId");
                if (!(gateways instanceof Map && ((Map<?, ?>) gateways).containsKey(id))) {
                    return error("unknown_gateway");
                }
                ref(account, "cfg/app/gateways/" + id + "/lastUpdated").setValue(System.currentTimeMillis());
                break;
            }
            case "/api/gateway/discover":
                reply.add("gateways", seed.getAsJsonArray("cloudGateways").deepCopy());
                break;
            case "/api/gateway/pair": {
                String code = randomToken(12);
                PAIRINGS.put(code, new Pairing(account, string(request, "plugin"), string(request, "redirect"),
                        string(request, "errorRedirect")));
                reply.addProperty("webPage", baseUrl + "/pair/" + code);
                break;
            }
            case "/api/convert-sonos-favorites":
                reply.add("scenes", sonosScenes(string(request, "favs")));
                break;
            default:
                throw new IllegalArgumentException("no such endpoint: " + path);
        }
        return reply;
    }

    /**
     * For each id: null removes the entry; an object sets each of its fields on the entry. With
     * create false, ids that do not exist are left alone.
     */
    private static void mergeEach(Account account, String path, JsonObject entries, boolean create) {
        Map<String, Object> values = new HashMap<>();
        Object existing = ref(account, path).get().getResult().getValue();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            String id = entry.getKey();
            if (!create && !(existing instanceof Map && ((Map<?, ?>) existing).containsKey(id))) {
                continue;
            }
            if (entry.getValue().isJsonNull()) {
                values.put(id, null);
                continue;
            }
            for (Map.Entry<String, JsonElement> field : entry.getValue().getAsJsonObject().entrySet()) {
                values.put(id + "/" + field.getKey(), field.getValue());
            }
        }
        ref(account, path).updateChildren(values);
    }

    /**
     * {gatewayId: {id: fields or null}}: fields are set on the gateway's ingredient of that id;
     * null removes the ingredient or scene of that id.
     */
    private static void updateIngredients(Account account, JsonObject byGateway) {
        Object gateways = ref(account, "cfg/app/gateways").get().getResult().getValue();
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> gateway : byGateway.entrySet()) {
            Object stored = gateways instanceof Map ? ((Map<?, ?>) gateways).get(gateway.getKey()) : null;
            if (!(stored instanceof Map)) {
                continue;
            }
            Object ingredients = ((Map<?, ?>) stored).get("ingredients");
            for (Map.Entry<String, JsonElement> item : gateway.getValue().getAsJsonObject().entrySet()) {
                String prefix = gateway.getKey() + "/";
                if (item.getValue().isJsonNull()) {
                    values.put(prefix + "ingredients/" + item.getKey(), null);
                    values.put(prefix + "scenes/" + item.getKey(), null);
                } else if (ingredients instanceof Map && ((Map<?, ?>) ingredients).containsKey(item.getKey())) {
                    for (Map.Entry<String, JsonElement> field : item.getValue().getAsJsonObject().entrySet()) {
                        values.put(prefix + "ingredients/" + item.getKey() + "/" + field.getKey(), field.getValue());
                    }
                }
            }
        }
        ref(account, "cfg/app/gateways").updateChildren(values);
    }

    /** Sets the mode on every connected bridge of the account, as the bridges would report it. */
    private static void setBridgeMode(Account account, String mode, int value) {
        Object bridges = ref(account, "cfg/app/bridges").get().getResult().getValue();
        if (!(bridges instanceof Map)) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<?, ?> bridge : ((Map<?, ?>) bridges).entrySet()) {
            Object status = bridge.getValue() instanceof Map ? ((Map<?, ?>) bridge.getValue()).get("status") : null;
            if (status instanceof Map && Long.valueOf(1).equals(((Map<?, ?>) status).get("connected"))) {
                values.put(bridge.getKey() + "/status/" + mode, value);
            }
        }
        // The bridges report the new mode once commanded, after the app has had the answer.
        executor.execute(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            ref(account, "cfg/app/bridges").updateChildren(values);
        });
    }

    /** A connected bridge answers a ping: its lastSeen becomes now, as the bridge would report it. */
    private static void ping(Account account, String bridge) {
        Object status = ref(account, "cfg/app/bridges/" + bridge + "/status").get().getResult().getValue();
        if (status instanceof Map && Long.valueOf(1).equals(((Map<?, ?>) status).get("connected"))) {
            ref(account, "cfg/app/bridges/" + bridge + "/status/lastSeen").setValue(System.currentTimeMillis());
        }
    }

    /**
     * Turns a speaker's favourites browse reply (a SOAP envelope whose Result holds DIDL-Lite
     * text) into {id: scene}, one media scene per item.
     */
    private static JsonObject sonosScenes(String favs) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document envelope = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(favs.getBytes(StandardCharsets.UTF_8)));
            NodeList result = envelope.getElementsByTagName("Result");
            Document didl = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                    result.item(0).getTextContent().getBytes(StandardCharsets.UTF_8)));
            JsonObject scenes = new JsonObject();
            NodeList items = didl.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                JsonObject data = new JsonObject();
                data.addProperty("uri", text(item, "res"));
                if (text(item, "r:resMD") != null) {
                    data.addProperty("meta", text(item, "r:resMD"));
                }
                JsonObject scene = new JsonObject();
                scene.addProperty("devType", "media");
                scene.addProperty("name", text(item, "dc:title"));
                scene.addProperty("hidden", 0);
                scene.add("data", data);
                // The tree's keys may not hold . $ # [ ] or /.
                scenes.add(item.getAttribute("id").replaceAll("[.$#\\[\\]/]", "_"), scene);
            }
            return scenes;
        } catch (Exception e) {
            throw new IllegalArgumentException("favs is not a favourites browse reply", e);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** The linking page: adds the cloud gateway to the account and sends the browser back to the app. */
    private static void pairPage(HttpExchange exchange, String code) throws IOException {
        Pairing pairing = PAIRINGS.remove(code);
        if (pairing == null) {
            json(exchange, 404, error("unknown_pairing"));
            return;
        }
        String name = null;
        for (JsonElement gateway : seed.getAsJsonArray("cloudGateways")) {
            if (gateway.getAsJsonObject().get("plugin").getAsString().equals(pairing.plugin)) {
                name = gateway.getAsJsonObject().get("name").getAsString();
            }
        }
        if (name == null) {
            redirect(exchange, pairing.errorRedirect);
            return;
        }
        JsonObject gateway = new JsonObject();
        gateway.addProperty("plugin", pairing.plugin);
        gateway.addProperty("name", name);
        gateway.addProperty("loc", "cloud");
        ref(pairing.account, "cfg/app/gateways/" + pairing.plugin + "-" + randomToken(6)).setValue(gateway);
        redirect(exchange, pairing.redirect);
    }

    /** Serves a file kept beside this class (coaching videos, legal pages), or 404. */
    private static void file(HttpExchange exchange, String name) throws IOException {
        String type = name.endsWith(".mp4") ? "video/mp4" : "text/html; charset=utf-8";
        try (InputStream in = name.contains("..") ? null
                : CloudServer.class.getResourceAsStream(name.endsWith(".mp4") ? name : name + ".html")) {
            if (in == null) {
                json(exchange, 404, error("not_found"));
                return;
            }
            byte[] body = in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static JsonObject object(JsonObject json, String name) {
        return json.has(name) && json.get(name).isJsonObject() ? json.getAsJsonObject(name) : new JsonObject();
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JsonObject error(String code) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        return json;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void json(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
