/*
 * Keeps the signed-in account's token and talks to the sign-in service. The web sign-in URL
 * carries a PKCE challenge, and its verifier is held here until exchangeCode sends it with the
 * returned code. Token, refresh and password replies are parsed into AccountToken and kept in
 * memory and in private SharedPreferences. Every API call goes through send, which runs one HTTP
 * request on a new thread, maps the status to an ErrorCode and posts the result to the main
 * thread. LIPSdk.initialize must run first, since the context and server URL come from it.
 */
package com.garnelix.lip.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garnelix.lip.LIPSdk;
import com.garnelix.lip.LipConfiguration;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.LoginOptions;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.ChangePassword;
import com.garnelix.lip.account.model.UserInfo;
import com.garnelix.lip.network.IListener;
import com.garnelix.lip.network.ResponseListener;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The account's tokens and the sign-in service's API: the web sign-in and sign-out URLs, the code
 * exchange, token refresh, user info and password change. Requests run on a worker thread; results
 * arrive on the main thread.
 */
public final class AccountManager {

    private static final String TAG = "AccountManager";
    /**
     * The token is stored as JSON under this file and key, so it survives restarts until signOut
     * removes it.
     */
    private static final String PREFS = "lip_account";
    private static final String KEY_TOKEN = "account_token";
    /** The app receives the service's redirects at {package name}://lids (LidsLoginActivity). */
    private static final String REDIRECT_HOST = "lids";
    private static final Gson GSON = new Gson();

    /**
     * Read and cleared by exchangeCode, so each verifier is sent with at most one code.
     */
    private static volatile String lidsCodeVerifier;
    /**
     * In-memory copy of the stored token, guarded by the AccountManager class lock; the static
     * synchronized methods and signOut's synchronized block share that lock.
     */
    private static AccountToken currentToken;

    /**
     * Turns a 2xx reply body into the result; returning null makes send report SERVER_ERROR.
     */
    private interface Parser<T> {
        T parse(String body);
    }

    private AccountManager() {
    }

    /**
     * The same value goes into the sign-in URL, the code exchange and the sign-out redirect. It
     * needs LIPSdk.initialize first, because the context comes from there.
     */
    private static String getRedirectUri() {
        return LIPSdk.getContext().getPackageName() + "://" + REDIRECT_HOST;
    }

    /**
     * Kept for the code exchange that follows the sign-in page.
     */
    public static void setLidsCodeVerifier(String codeVerifier) {
        lidsCodeVerifier = codeVerifier;
    }

    public static Uri getLidsUri(String codeChallenge) {
        return buildLidsUri(codeChallenge, true);
    }

    public static Uri getLidsUriWithNoSignUp(String codeChallenge) {
        return buildLidsUri(codeChallenge, false);
    }

    /**
     * Reads the pending request's options from LoginController. For example, with an email set and
     * isCreate true, the URL gains login_hint and screen=signup after the four fixed parameters.
     * signUp false adds signup=0, and change-claims mode adds prompt=login.
     */
    private static Uri buildLidsUri(String codeChallenge, boolean signUp) {
        LoginOptions options = LoginController.getInstance().getOptions();
        // The challenge is used as given; with method S256 it has to be the base64url SHA-256 of
        // the verifier later passed to setLidsCodeVerifier.
        Uri.Builder builder = Uri.parse(LIPSdk.getConfiguration().getLidsLoginUrl()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", getRedirectUri())
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256");
        if (!TextUtils.isEmpty(options.getEmail())) {
            builder.appendQueryParameter("login_hint", options.getEmail());
        }
        if (options.isCreate()) {
            builder.appendQueryParameter("screen", "signup");
        }
        if (!signUp) {
            builder.appendQueryParameter("signup", "0");
        }
        if (options.isChangeClaimsMode()) {
            builder.appendQueryParameter("prompt", "login");
        }
        return builder.build();
    }

    /**
     * The web sign-out, which ends the browser's session and redirects back with lang and locale;
     * LidsLoginActivity then opens the sign-in page.
     */
    public static Uri lidsSignOut() {
        // Example: language fr with country CA gives lang=fr and locale=fr_CA. With no country,
        // locale is just fr, and an empty language falls back to en.
        Locale locale = Locale.getDefault();
        String lang = TextUtils.isEmpty(locale.getLanguage()) ? "en" : locale.getLanguage();
        String localeTag = TextUtils.isEmpty(locale.getCountry()) ? lang : lang + "_" + locale.getCountry();
        return Uri.parse(LIPSdk.getConfiguration().getLidsSignOutUrl()).buildUpon()
                .appendPath("signout")
                .appendQueryParameter("redirect_uri", getRedirectUri())
                .appendQueryParameter("lang", lang)
                .appendQueryParameter("locale", localeTag)
                .build();
    }

    /**
     * Exchanges the sign-in page's code, with the stored PKCE verifier, for tokens.
     */
    public static void exchangeCode(String code, ResponseListener<AccountToken> listener) {
        // Reading and then clearing means a second exchange sends no verifier, because form skips
        // null values.
        String verifier = lidsCodeVerifier;
        lidsCodeVerifier = null;
        String body = form("grant_type", "authorization_code", "code", code,
                "code_verifier", verifier, "redirect_uri", getRedirectUri());
        send("POST", "/oauth/token", "application/x-www-form-urlencoded", body, null,
                AccountToken::fromTokenResponse, listener);
    }

    public static void getUserInfo(String accessToken, ResponseListener<UserInfo> listener) {
        send("GET", "/userinfo", null, null, accessToken,
                body -> GSON.fromJson(body, UserInfo.class), listener);
    }

    /**
     * The stored token; an expired one, or any with forceRefresh, is refreshed first.
     */
    public static void getCurrentAccountToken(boolean forceRefresh, final ResponseListener<AccountToken> listener) {
        // When no token is stored, NO_TOKEN is reported on the main thread and no request is made.
        final AccountToken token = loadToken();
        if (token == null) {
            deliverError(listener, IListener.ErrorCode.NO_TOKEN, "No account token");
            return;
        }
        // A valid token is still posted rather than handed over directly, so the listener is
        // called on the main thread in this case too.
        if (!forceRefresh && !token.isExpired()) {
            post(() -> listener.onSuccess(token));
            return;
        }
        // A refresh sends only grant_type and the refresh token; if the stored token has no
        // refresh token, form leaves that field out.
        String body = form("grant_type", "refresh_token", "refresh_token", token.getRefreshToken());
        send("POST", "/oauth/token", "application/x-www-form-urlencoded", body, null,
                AccountToken::fromTokenResponse, new ResponseListener<AccountToken>() {
                    @Override
                    public void onSuccess(AccountToken result) {
                        // Stored before the caller hears of it, so later calls see the new token.
                        setCurrentAccountToken(result);
                        listener.onSuccess(result);
                    }

                    @Override
                    public void onError(ErrorCode errorCode, String errorMessage) {
                        listener.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * Changes (or, with no old password, sets) the password. The service ends the old tokens and
     * returns new ones, which replace the stored token.
     */
    public static void changePassword(String accessToken, ChangePassword changePassword,
                                      final ResponseListener<AccountToken> listener) {
        send("POST", "/password", "application/json", GSON.toJson(changePassword), accessToken,
                AccountToken::fromTokenResponse, new ResponseListener<AccountToken>() {
                    @Override
                    public void onSuccess(AccountToken result) {
                        // Replaces the token only when one is stored; when no account token is
                        // kept, the new one just goes to the listener.
                        if (loadToken() != null) {
                            setCurrentAccountToken(result);
                        }
                        listener.onSuccess(result);
                    }

                    @Override
                    public void onError(ErrorCode errorCode, String errorMessage) {
                        listener.onError(errorCode, errorMessage);
                    }
                });
    }

    /**
     * Keeps the token as the account's current one, across restarts.
     */
    public static synchronized void setCurrentAccountToken(AccountToken token) {
        // The token must be non-null, since toJson is called on it. Memory is updated at once,
        // while apply() writes the preference in the background.
        currentToken = token;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_TOKEN, token.toJson()).apply();
        }
    }

    /**
     * Forgets the stored token; with revoke the service ends it too.
     */
    public static void signOut(boolean revoke) {
        // Loaded before clearing, so the revoke request still has the access token to send.
        AccountToken token = loadToken();
        synchronized (AccountManager.class) {
            currentToken = null;
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().remove(KEY_TOKEN).apply();
            }
        }
        if (revoke && token != null) {
            // With no listener, the reply and any error are dropped; the local token is already
            // gone whatever the service answers.
            send("POST", "/signout", null, null, token.getAccessToken(), body -> body, null);
        }
    }

    /**
     * Reads preferences only while nothing is cached, so after the first load later calls return
     * the in-memory token.
     */
    private static synchronized AccountToken loadToken() {
        if (currentToken == null) {
            SharedPreferences prefs = prefs();
            String json = prefs != null ? prefs.getString(KEY_TOKEN, null) : null;
            if (json != null) {
                currentToken = AccountToken.fromJson(json);
            }
        }
        return currentToken;
    }

    /**
     * Null before LIPSdk.initialize; callers then keep the token only in memory or find none.
     */
    private static SharedPreferences prefs() {
        Context context = LIPSdk.getContext();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    /**
     * Builds a URL-encoded form body from key and value pairs, skipping pairs whose value is null.
     * Example: form("a", "x y", "b", null) gives a=x%20y, and an odd last key is ignored.
     */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(pairs[i])).append('=').append(Uri.encode(pairs[i + 1]));
        }
        return sb.toString();
    }

    /**
     * Sends one request to {serverUrl}{path}; listener may be null.
     */
    private static <T> void send(final String method, final String path, final String contentType,
                                 final String body, final String bearer, final Parser<T> parser,
                                 final ResponseListener<T> listener) {
        // The configuration is read once here, so the worker thread keeps using it even if
        // initialize runs again meanwhile.
        final LipConfiguration config = LIPSdk.getConfiguration();
        if (config == null || config.getServerUrl() == null) {
            deliverError(listener, IListener.ErrorCode.NOT_INITIALIZED, "Sign-in is not configured");
            return;
        }
        // Each request runs on a new thread named lip- plus the path, for example lip-/userinfo.
        new Thread(() -> {
            IListener.ErrorCode error;
            String message;
            HttpURLConnection connection = null;
            try {
                String base = config.getServerUrl();
                // Drops one trailing slash from the base, so a base ending in /api/ and the path
                // /userinfo give …/api/userinfo with no double slash.
                URL url = new URL(base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path);
                connection = (HttpURLConnection) url.openConnection();
                // Allows 15 s to connect and 30 s to read; running out of either raises
                // SocketTimeoutException, which is reported as TIMEOUT.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                if (config.getAppUserAgent() != null) {
                    connection.setRequestProperty("User-Agent", config.getAppUserAgent());
                }
                if (bearer != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                // Only calls with a body turn on output and set Content-Type; a GET sends neither.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // 4xx and 5xx bodies come from the error stream, which may be null; read then
                // returns an empty string, so the message can still be built.
                String reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                // Any 2xx counts as success only if the parser returns non-null. Otherwise, for
                // example a 200 with no access_token, the request ends as SERVER_ERROR.
                if (status / 100 == 2) {
                    final T result = parser.parse(reply);
                    if (result != null) {
                        if (listener != null) {
                            post(() -> listener.onSuccess(result));
                        }
                        return;
                    }
                    error = IListener.ErrorCode.SERVER_ERROR;
                } else if (status == 401) {
                    error = IListener.ErrorCode.UNAUTHORIZED;
                } else if (status == 403) {
                    error = IListener.ErrorCode.FORBIDDEN;
                } else if (status >= 500) {
                    error = IListener.ErrorCode.SERVER_ERROR;
                } else {
                    // 3xx answers and any 4xx other than 401 and 403, such as 400 or 404, end
                    // here.
                    error = IListener.ErrorCode.BAD_REQUEST;
                }
                message = method + " " + path + ": " + status + " " + reply;
            } catch (SocketTimeoutException e) {
                // This catch must stay before the IOException one, because SocketTimeoutException
                // is a subclass of IOException.
                error = IListener.ErrorCode.TIMEOUT;
                message = e.toString();
            } catch (IOException e) {
                error = IListener.ErrorCode.NETWORK_ERROR;
                message = e.toString();
            } catch (RuntimeException e) {
                // Parser failures, such as malformed JSON that Gson cannot read, land here as
                // SERVER_ERROR.
                error = IListener.ErrorCode.SERVER_ERROR;
                message = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Only failures reach this point, since successes return early.
            LIPSdk.log(TAG, "send", message);
            deliverError(listener, error, message);
        }, "lip-" + path).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A null listener means the error is silently dropped.
     */
    private static void deliverError(final ResponseListener<?> listener, final IListener.ErrorCode error,
                                     final String message) {
        if (listener != null) {
            post(() -> listener.onError(error, message));
        }
    }

    /**
     * Posts to the main looper, which is how each listener here gets called on the main thread.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
