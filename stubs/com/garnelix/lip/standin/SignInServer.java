// Stand-in for the sign-in service behind com.garnelix.lip: web sign-in and sign-up pages (PKCE),
// the code-for-token exchange, token refresh, user info, password change, account page and
// sign-out, served on loopback. A plain stand-in for tests and runs, not a rebuild of the service.
package com.garnelix.lip.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Paths (all on one server; hand the app base = baseUrl()):
 * <ul>
 * <li>GET /oauth/authorize?redirect_uri&amp;code_challenge&amp;code_challenge_method=S256[&amp;login_hint]
 * [&amp;screen=signup][&amp;signup=0]: sign-in page (sign-up page with screen=signup). Its forms POST
 * /oauth/authorize (email, password, or email and provider) or /oauth/signup (email, password,
 * first_name, last_name); success answers 302 to redirect_uri?code=..., a wrong password 401.</li>
 * <li>POST /oauth/token (form): grant_type=authorization_code with code, code_verifier,
 * redirect_uri; or grant_type=refresh_token with refresh_token.</li>
 * <li>GET /userinfo (Bearer): email, first_name, last_name, picture.</li>
 * <li>POST /password (Bearer, JSON email, oldPassword, newPassword): checks the old password, or
 * sets one on an account that has none; answers new tokens.</li>
 * <li>GET /signout?redirect_uri&amp;lang&amp;locale: 302 back to redirect_uri?lang&amp;locale.
 * POST /signout (Bearer): ends the account's tokens.</li>
 * <li>GET/POST /account: account page (sign in, then edit the name).</li>
 * </ul>
 */
public final class SignInServer {

    /** Providers offered on the sign-in page. */
    static final String[] PROVIDERS = {"Google", "Facebook", "Apple"};
    private static final long ACCESS_TTL_SECONDS = 3600;
    private static final long CODE_TTL_MILLIS = 10 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account; password is null for an account made through a social provider. */
    public static final class Account {
        final String id;
        final String email;
        volatile String password;
        volatile String firstName;
        volatile String lastName;
        final String provider;

        public Account(String email, String password, String firstName, String lastName, String provider) {
            this.id = randomToken(8);
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.provider = provider;
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    /** What a code or token stands for. */
    private static final class Grant {
        final Account account;
        final String social;
        final long expiresAt;
        String challenge;
        String redirectUri;

        Grant(Account account, String social, long expiresAt) {
            this.account = account;
            this.social = social;
            this.expiresAt = expiresAt;
        }
    }

    static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Grant> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Grant> REFRESH_TOKENS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static String baseUrl;

    private SignInServer() {
    }

    /**
     * Starts with the default accounts: user@example.com / password123 (Alex Morgan) and
     * social@example.com (no password, provider Google, Sam Lee).
     *
     * @param port 0 picks a free port
     * @return the port
     */
    public static int start(int port) throws IOException {
        Map<String, Account> seed = new LinkedHashMap<>();
        seed.put("user@example.com", new Account("user@example.com", "password123", "Alex", "Morgan", null));
        seed.put("social@example.com", new Account("social@example.com", null, "Sam", "Lee", "Google"));
        return start(port, seed);
    }

    /**
     * Starts with the given accounts, keyed by email.
     */
    public static synchronized int start(int port, Map<String, Account> accounts) throws IOException {
        stop();
        for (Account account : accounts.values()) {
            ACCOUNTS.put(account.email.toLowerCase(), account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "signin-standin");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", SignInServer::handle);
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
        CODES.clear();
        ACCESS_TOKENS.clear();
        REFRESH_TOKENS.clear();
    }

    /** e.g. http://127.0.0.1:8123; null before start. */
    public static String baseUrl() {
        return baseUrl;
    }

    public static Account addAccount(String email, String password, String firstName, String lastName, String provider) {
        Account account = new Account(email, password, firstName, lastName, provider);
        ACCOUNTS.put(email.toLowerCase(), account);
        return account;
    }

    public static Account getAccount(String email) {
        return email == null ? null : ACCOUNTS.get(email.toLowerCase());
    }

    /**
     * The email of a live access token's account, or null; for the app's cloud stand-in.
     */
    public static String emailForAccessToken(String accessToken) {
        Grant grant = accessToken == null ? null : ACCESS_TOKENS.get(accessToken);
        return grant != null && grant.expiresAt > System.currentTimeMillis() ? grant.account.email : null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String body = post ? readBody(exchange) : "";
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (post && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
            if (path.equals("/oauth/authorize")) {
                if (post) {
                    signIn(exchange, params);
                } else {
                    page(exchange, 200, "signup".equals(params.get("screen")) ? signUpPage(params, null) : signInPage(params, null));
                }
            } else if (path.equals("/oauth/signup")) {
                if (post) {
                    signUp(exchange, params);
                } else {
                    page(exchange, 200, signUpPage(params, null));
                }
            } else if (path.equals("/oauth/token") && post) {
                token(exchange, params);
            } else if (path.equals("/userinfo")) {
                userInfo(exchange);
            } else if (path.equals("/password") && post) {
                password(exchange, body);
            } else if (path.equals("/signout")) {
                signOut(exchange, params, post);
            } else if (path.equals("/account")) {
                accountPage(exchange, params, post);
            } else if (path.startsWith("/picture/")) {
                picture(exchange, path.substring("/picture/".length()).replace(".png", ""));
            } else {
                json(exchange, 404, error("not_found"));
            }
        } catch (RuntimeException e) {
            json(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    // ---- web sign-in ----

    private static void signIn(HttpExchange exchange, Map<String, String> p) throws IOException {
        if (!checkAuthorizeParams(exchange, p)) {
            return;
        }
        Account account = getAccount(p.get("email"));
        String provider = p.get("provider");
        String social = null;
        if (account != null && provider != null && !provider.isEmpty()) {
            // The stand-in for the provider's own sign-in: the account must be linked to it.
            if (!provider.equalsIgnoreCase(account.provider)) {
                account = null;
            } else {
                social = account.provider;
            }
        } else if (account != null && (account.password == null || !account.password.equals(p.get("password")))) {
            account = null;
        }
        if (account == null) {
            page(exchange, 401, signInPage(p, "Wrong email or password."));
            return;
        }
        redirectWithCode(exchange, p, account, social);
    }

    private static void signUp(HttpExchange exchange, Map<String, String> p) throws IOException {
        if (!checkAuthorizeParams(exchange, p)) {
            return;
        }
        String email = p.get("email");
        String password = p.get("password");
        if (email == null || !email.contains("@") || password == null || password.length() < 8) {
            page(exchange, 400, signUpPage(p, "Enter an email and a password of at least 8 characters."));
            return;
        }
        if (getAccount(email) != null) {
            page(exchange, 409, signUpPage(p, "An account with this email already exists."));
            return;
        }
        Account account = addAccount(email, password, p.get("first_name"), p.get("last_name"), null);
        redirectWithCode(exchange, p, account, null);
    }

    private static boolean checkAuthorizeParams(HttpExchange exchange, Map<String, String> p) throws IOException {
        if (isEmpty(p.get("redirect_uri")) || isEmpty(p.get("code_challenge"))
                || !"S256".equals(p.get("code_challenge_method"))) {
            page(exchange, 400, "<p>Missing redirect_uri or S256 code_challenge.</p>");
            return false;
        }
        return true;
    }

    private static void redirectWithCode(HttpExchange exchange, Map<String, String> p, Account account, String social)
            throws IOException {
        String code = randomToken(16);
        Grant grant = new Grant(account, social, System.currentTimeMillis() + CODE_TTL_MILLIS);
        grant.challenge = p.get("code_challenge");
        grant.redirectUri = p.get("redirect_uri");
        CODES.put(code, grant);
        redirect(exchange, appendQuery(grant.redirectUri, "code=" + encode(code)));
    }

    private static String signInPage(Map<String, String> p, String message) {
        StringBuilder html = new StringBuilder("<h1>Sign in</h1>");
        if (message != null) {
            html.append("<p id=\"error\">").append(escape(message)).append("</p>");
        }
        String hint = p.get("login_hint") != null ? p.get("login_hint") : p.getOrDefault("email", "");
        html.append("<form method=\"post\" action=\"/oauth/authorize\">").append(hiddenFields(p))
                .append("<label>Email <input name=\"email\" value=\"").append(escape(hint)).append("\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<button type=\"submit\">Sign in</button></form>");
        html.append("<form method=\"post\" action=\"/oauth/authorize\">").append(hiddenFields(p))
                .append("<label>Email <input name=\"email\" value=\"").append(escape(hint)).append("\"></label>");
        for (String provider : PROVIDERS) {
            html.append("<button type=\"submit\" name=\"provider\" value=\"").append(provider)
                    .append("\">Continue with ").append(provider).append("</button>");
        }
        html.append("</form>");
        if (!"0".equals(p.get("signup"))) {
            html.append("<a href=\"/oauth/signup?").append(escape(query(p))).append("\">Create an account</a>");
        }
        return html.toString();
    }

    private static String signUpPage(Map<String, String> p, String message) {
        StringBuilder html = new StringBuilder("<h1>Create an account</h1>");
        if (message != null) {
            html.append("<p id=\"error\">").append(escape(message)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/oauth/signup\">").append(hiddenFields(p))
                .append("<label>First name <input name=\"first_name\"></label>")
                .append("<label>Last name <input name=\"last_name\"></label>")
                .append("<label>Email <input name=\"email\" value=\"")
                .append(escape(p.getOrDefault("email", ""))).append("\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<button type=\"submit\">Create account</button></form>");
        return html.toString();
    }

    private static String hiddenFields(Map<String, String> p) {
        StringBuilder html = new StringBuilder();
        for (String name : new String[]{"redirect_uri", "code_challenge", "code_challenge_method", "signup"}) {
            if (p.get(name) != null) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(escape(p.get(name))).append("\">");
            }
        }
        return html.toString();
    }

    // ---- API ----

    private static void token(HttpExchange exchange, Map<String, String> p) throws IOException {
        String grantType = p.get("grant_type");
        Grant grant;
        if ("authorization_code".equals(grantType)) {
            grant = p.get("code") == null ? null : CODES.remove(p.get("code"));
            if (grant == null || grant.expiresAt < System.currentTimeMillis()
                    || !grant.redirectUri.equals(p.get("redirect_uri"))
                    || p.get("code_verifier") == null
                    || !grant.challenge.equals(s256(p.get("code_verifier")))) {
                json(exchange, 400, error("invalid_grant"));
                return;
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = p.get("refresh_token") == null ? null : REFRESH_TOKENS.remove(p.get("refresh_token"));
            if (grant == null) {
                json(exchange, 400, error("invalid_grant"));
                return;
            }
        } else {
            json(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        json(exchange, 200, issueTokens(grant.account, grant.social));
    }

    private static JsonObject issueTokens(Account account, String social) {
        long now = System.currentTimeMillis();
        String accessToken = randomToken(24);
        String refreshToken = randomToken(24);
        ACCESS_TOKENS.put(accessToken, new Grant(account, social, now + ACCESS_TTL_SECONDS * 1000));
        REFRESH_TOKENS.put(refreshToken, new Grant(account, social, Long.MAX_VALUE));
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", account.id);
        claims.addProperty("email", account.email);
        claims.addProperty("iat", now / 1000);
        claims.addProperty("exp", now / 1000 + ACCESS_TTL_SECONDS);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The id token is unsigned: its header says alg none and the signature part is empty. It
        // only carries the claims, so a client that verifies ID token signatures would reject it.
        String idToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("id_token", idToken);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", ACCESS_TTL_SECONDS);
        if (social != null) {
            JsonObject socialJson = new JsonObject();
            socialJson.addProperty("provider", social);
            reply.add("social", socialJson);
        }
        return reply;
    }

    private static Grant bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        Grant grant = ACCESS_TOKENS.get(header.substring("Bearer ".length()).trim());
        return grant != null && grant.expiresAt > System.currentTimeMillis() ? grant : null;
    }

    private static void userInfo(HttpExchange exchange) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null) {
            json(exchange, 401, error("invalid_token"));
            return;
        }
        Account account = grant.account;
        JsonObject reply = new JsonObject();
        reply.addProperty("sub", account.id);
        reply.addProperty("email", account.email);
        reply.addProperty("first_name", account.firstName);
        reply.addProperty("last_name", account.lastName);
        reply.addProperty("picture", baseUrl + "/picture/" + account.id + ".png");
        json(exchange, 200, reply);
    }

    private static void password(HttpExchange exchange, String body) throws IOException {
        Grant grant = bearer(exchange);
        if (grant == null) {
            json(exchange, 401, error("invalid_token"));
            return;
        }
        Account account = grant.account;
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String email = string(request, "email");
        String oldPassword = string(request, "oldPassword");
        String newPassword = string(request, "newPassword");
        if (email != null && !email.equalsIgnoreCase(account.email)) {
            json(exchange, 403, error("wrong_account"));
            return;
        }
        // An account with a password must give it; one without (social) sets its first password.
        if (account.password != null && !account.password.equals(oldPassword)) {
            json(exchange, 403, error("invalid_password"));
            return;
        }
        if (newPassword == null || newPassword.length() < 8) {
            json(exchange, 400, error("weak_password"));
            return;
        }
        account.password = newPassword;
        revokeAll(account);
        json(exchange, 200, issueTokens(account, null));
    }

    private static void signOut(HttpExchange exchange, Map<String, String> p, boolean post) throws IOException {
        if (post) {
            Grant grant = bearer(exchange);
            if (grant != null) {
                revokeAll(grant.account);
            }
            json(exchange, 200, new JsonObject());
            return;
        }
        if (isEmpty(p.get("redirect_uri"))) {
            page(exchange, 200, "<p>Signed out.</p>");
            return;
        }
        redirect(exchange, appendQuery(p.get("redirect_uri"),
                "lang=" + encode(p.getOrDefault("lang", "en")) + "&locale=" + encode(p.getOrDefault("locale", "en_US"))));
    }

    private static void revokeAll(Account account) {
        for (Map<String, Grant> tokens : java.util.Arrays.asList(ACCESS_TOKENS, REFRESH_TOKENS)) {
            for (Iterator<Grant> it = tokens.values().iterator(); it.hasNext(); ) {
                if (it.next().account == account) {
                    it.remove();
                }
            }
        }
    }

    private static void accountPage(HttpExchange exchange, Map<String, String> p, boolean post) throws IOException {
        Account account = getAccount(p.get("email"));
        // There is no session here. Each POST must carry the email and password again, which is
        // why the edit form below sends the password back in a hidden field.
        boolean signedIn = post && account != null && account.password != null && account.password.equals(p.get("password"));
        if (!signedIn) {
            page(exchange, post ? 401 : 200, "<h1>Your account</h1>"
                    + (post ? "<p id=\"error\">Wrong email or password.</p>" : "")
                    + "<form method=\"post\" action=\"/account\"><label>Email <input name=\"email\"></label>"
                    + "<label>Password <input type=\"password\" name=\"password\"></label>"
                    + "<button type=\"submit\">Sign in</button></form>");
            return;
        }
        if (p.get("first_name") != null) {
            account.firstName = p.get("first_name");
        }
        if (p.get("last_name") != null) {
            account.lastName = p.get("last_name");
        }
        page(exchange, 200, "<h1>Your account</h1><p>" + escape(account.email) + "</p>"
                + "<form method=\"post\" action=\"/account\">"
                + "<input type=\"hidden\" name=\"email\" value=\"" + escape(account.email) + "\">"
                + "<input type=\"hidden\" name=\"password\" value=\"" + escape(account.password) + "\">"
                + "<label>First name <input name=\"first_name\" value=\"" + escape(nullToEmpty(account.firstName)) + "\"></label>"
                + "<label>Last name <input name=\"last_name\" value=\"" + escape(nullToEmpty(account.lastName)) + "\"></label>"
                + "<button type=\"submit\">Save</button></form>");
    }

    /** A solid square in a colour taken from the account id. */
    private static void picture(HttpExchange exchange, String id) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    // ---- helpers ----

    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(name, value);
        }
        return map;
    }

    private static String query(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (String name : new String[]{"redirect_uri", "code_challenge", "code_challenge_method"}) {
            if (p.get(name) != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(name).append('=').append(encode(p.get(name)));
            }
        }
        return sb.toString();
    }

    private static String appendQuery(String uri, String query) {
        return uri + (uri.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void page(HttpExchange exchange, int status, String bodyHtml) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + bodyHtml + "</body></html>";
        send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
