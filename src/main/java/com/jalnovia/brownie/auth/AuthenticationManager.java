/*
 * Signs the user in through a two-step chain and reports one result to a stored callback. The
 * public authenticateFireBase reuses a cached sign-in response when three things hold: the
 * response is stored, its stored expiry is still ahead, and the token was sent to the server.
 * Otherwise it fetches an account token, posts it to the sign-in endpoint, stores the reply in
 * preferences and then signs in to Firebase with the custom token that reply carries. Tokens and
 * the response live both in fields and in AppPreference, and several steps reread the preference
 * rather than the field. A delayed runnable bounds each run, and onSuccess or onError cancel it,
 * clear the in-progress flag and call the callback.
 */
package com.jalnovia.brownie.auth;

import android.os.Handler;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.SignInResponse;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.http.HttpTransportManager;
import com.jalnovia.brownie.util.AppUtils;
import com.garnelix.lip.account.AccountManager;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.ChangePassword;
import com.garnelix.lip.network.IListener;
import com.garnelix.lip.network.ResponseListener;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {
    private final static String TAG = AuthenticationManager.class.getSimpleName();

    /**
     * Zero means a token counts as alive up to its exact stored expiry millisecond; a positive
     * value would treat it as expired that many milliseconds early.
     */
    private static final int TOKEN_THRESHOLD_MILLI_SECONDS = 0;
    private static AuthenticationManager instance;
    private String accountId;
    private String brownieAccessToken;
    private String fireBaseToken;
    private String firebaseUri;
    private String baseUrl = Session.BASE_URL;

    private SignInResponse signInResponse;
    private AuthenticationHandler authenticationHandler;
    private AppDataModerator appDataModerator;
    private HttpTransportManager httpTransportManager;
    private IAuthenticationCallBack callBack;
    private boolean isAutoLogin = false;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * instance, and that thread must have one.
     */
    private Handler authenticationManagerHandler = new Handler();
    /**
     * Posted when Firebase sign-in starts; if neither onSuccess nor onError cancels it within
     * AppConstant.FIRE_BASE_AUTHENTICATION_TIME_OUT, the run fails with FIREBASE_TIMEOUT.
     */
    private Runnable authenticationRunnable = new Runnable() {
        @Override
        public void run() {
            onError(IAuthenticationCallBack.FIREBASE_TIMEOUT);
        }
    };
    /**
     * Set while a run is in progress, so repeated public authenticateFireBase calls only swap the
     * callback instead of starting a second chain; only onSuccess and onError reset it.
     */
    private boolean isAuthenticationInitiated = false;
    private String appVersion;

    /**
     * Any of the three token arguments may be null; authenticate fills the null ones from the
     * sign-in response.
     */
    private AuthenticationManager(AppDataModerator appDataModerator, HttpTransportManager httpTransportManager, String firebaseUri, String brownieAccesToken, String fireBaseToken) {
        this.appDataModerator = appDataModerator;
        this.httpTransportManager = httpTransportManager;
        authenticationHandler = new AuthenticationHandler(this);
        this.firebaseUri = firebaseUri;
        this.brownieAccessToken = brownieAccesToken;
        this.fireBaseToken = fireBaseToken;
    }

    /**
     * Returns the single instance of AuthenticationManager
     */
    public synchronized static AuthenticationManager getInstance(AppDataModerator appDataModerator, HttpTransportManager httpTransportManager, String firebaseUri, String brownieAccessToken, String fireBaseToken) {
        // The arguments are used only on the first call; later calls return the existing instance
        // and ignore them until clearInstance drops it.
        if (instance == null) {
            instance = new AuthenticationManager(appDataModerator, httpTransportManager, firebaseUri, brownieAccessToken, fireBaseToken);
        }
        return instance;
    }

    /**
     * Only requests built after this call use the new base.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Authenticates with firebase
     */


    private void authenticate() {
        // The timeout is posted before the checks below, so if one of them throws, the pending
        // runnable still ends the run with FIREBASE_TIMEOUT.
        authenticationManagerHandler.postDelayed(authenticationRunnable, AppConstant.FIRE_BASE_AUTHENTICATION_TIME_OUT);
        LAP.log(TAG, "authenticate()", "in");

        // A value given at construction wins over the response; a null one is taken from
        // signInResponse, and a null response or a null value throws NullPointerException with the
        // given message.
        if (firebaseUri == null) {
            Objects.requireNonNull(signInResponse, "firebaseUri & signInResponse are null.");
            firebaseUri = signInResponse.getDatabaseUri();
            Objects.requireNonNull(firebaseUri, "firebaseUri is null.");
        }
        if (brownieAccessToken == null) {
            Objects.requireNonNull(signInResponse, "brownieAccessToken & signInResponse are null.");
            brownieAccessToken = signInResponse.getAccessToken();
            Objects.requireNonNull(brownieAccessToken, "brownieAccessToken is null.");
        }
        if (fireBaseToken == null) {
            Objects.requireNonNull(signInResponse, "fireBaseToken & signInResponse are null.");
            fireBaseToken = signInResponse.getFireBaseToken();
            Objects.requireNonNull(fireBaseToken, "fireBaseToken is null.");
        }

        LAP.log(TAG, "authenticateFireBase", "brownieAccessToken set");
        // The HTTP layer gets the access token before Firebase sign-in starts, so later requests
        // carry it whatever the Firebase outcome.
        httpTransportManager.setAccessToken(brownieAccessToken);

        LAP.log(TAG, "authenticateFireBase", "fireBaseToken set");
        FirebaseAuth.getInstance().signInWithCustomToken(fireBaseToken)
                .addOnCompleteListener(authenticationHandler);
    }

    /**
     * Corazon Sign In
     */
    public void signIn(String oldToken, String accessToken, String idToken, String fcmReg, String locale) {

        // The body takes the shape
        // {"app":"brownie-android","lip":{"id":…,"at":…},"reg":…,"oldReg":…,"locale":…,"appVersion":…};
        // reg, oldReg and locale are left out when null or empty.
        JsonObject body = new JsonObject();
        body.addProperty("app", "brownie-android");
        JsonObject lip = new JsonObject();
        lip.addProperty("id", idToken);
        lip.addProperty("at", accessToken);

        body.add("lip", lip);
        if (!TextUtils.isEmpty(fcmReg)) {
            body.addProperty("reg", fcmReg);
        }

        if (!TextUtils.isEmpty(oldToken)) {
            body.addProperty("oldReg", oldToken);
        }

        if (!TextUtils.isEmpty(locale)) {
            body.addProperty("locale", locale);
        }
        // Added unconditionally; if setAppVersion was never called, Gson writes the value as JSON
        // null.
        body.addProperty("appVersion", appVersion);
        LAP.log(TAG, "signIn", "request body prepared");

        Request request = new Request();
        request.setEventType(EventManager.HTTP_SIGN_IN);
        request.setUri(String.format("%s/api/sign-in", baseUrl));
        request.setBody(body.toString());
        // The reply reaches authenticationHandler tagged with the HTTP_SIGN_IN event type.
        httpTransportManager.sendRequest(request, authenticationHandler);
    }

    /**
     * Corazon signout
     *
     * @param gcmToken
     */
    private void signOut(String gcmToken) {
        // String.format turns a null token into the text null, giving {"reg":"null"}.
        String body = String.format("{\"reg\":\"%s\"}", gcmToken);
        Request request = new Request();
        request.setEventType(EventManager.HTTP_SIGN_OUT);
        request.setUri(String.format("%s/api/sign-out", baseUrl));
        request.setBody(body);
        httpTransportManager.sendRequest(request, authenticationHandler);
    }

    /**
     * Returns null for null input, and Gson also returns null for an empty string.
     */
    private SignInResponse constructSignInResponse(String signInResponse) {
        if (signInResponse == null) {
            return null;
        }
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.fromJson(signInResponse, SignInResponse.class);
    }

    public SignInResponse getSignInResponse() {
        return signInResponse;
    }

    private void setSignInResponse(String response) {
        LAP.log(TAG, "setSignInResponse", "response empty=" + TextUtils.isEmpty(response));
        AppPreference preference = ApplicationManager.getInstance().getAppPreference();
        // An empty or null response drops the session locally; with sign_in_response cleared, the
        // next authenticateFireBase finds no cached response and signs in over HTTP again.
        if (TextUtils.isEmpty(response)) {
            signInResponse = null;
            brownieAccessToken = null;
            firebaseUri = null;
            preference.clearPreference("brownie_access_token");
            preference.clearPreference("brownie_token_ttl");
            preference.clearPreference("sign_in_response");
            preference.clearPreference("brownie_firebase_token");
        } else {
            // Expects a body that parses to an object; if Gson yields null, the getter call on the
            // next line throws.
            signInResponse = constructSignInResponse(response);
            brownieAccessToken = signInResponse.getAccessToken();
            firebaseUri = signInResponse.getDatabaseUri();
            fireBaseToken = signInResponse.getFireBaseToken();
            httpTransportManager.setAccessToken(brownieAccessToken);

            preference.setPreference("brownie_firebase_token", fireBaseToken);
            preference.setPreference("brownie_access_token", brownieAccessToken);
            preference.setPreference("firebase_uri", firebaseUri);
            // The expiry is stored as absolute milliseconds: a TTL of 3600 seconds read at
            // 1,000,000 ms stores 4,600,000, which isTokenAlive then compares against the clock.
            preference.setPreference("brownie_token_ttl", System.currentTimeMillis() + (signInResponse.getTimeToLive() * 1000L));
        }
    }

    /**
     * Clears the single instance of AuthenticationManager
     */
    public void clearInstance() {
        // Only the static reference is dropped; this object and any pending timeout stay as they
        // are, and the next getInstance builds a new instance from fresh arguments.
        instance = null;
    }

    public String getAccountId() {
        return accountId;
    }

    private void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    private void authenticateFireBase() {
        LAP.log(TAG, "authenticateFireBase", "in");

        ApplicationManager applicationManager = ApplicationManager.getInstance();

        // The cache is read from preferences, not from the field, so a cleared preference forces a
        // full sign-in even if the field was set.
        String response = applicationManager.getAppPreference().getPreference("sign_in_response", null);
        signInResponse = constructSignInResponse(response);

        boolean isTokenAlive = isTokenAlive();
        LAP.log(TAG, "authenticateFireBase", "isTokenAlive() : " + isTokenAlive);

        boolean isSentTokenToServer = applicationManager.getAppPreference().getPreference("sentTokenToServer", false);

        // The cached path needs all three: a stored response, an unexpired stored TTL, and the
        // sentTokenToServer flag written by a completed HTTP sign-in.
        if (signInResponse != null && isTokenAlive && isSentTokenToServer) {
            try {
                isAutoLogin = true;
                authenticate();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            isAutoLogin = false;
            doAutoSignIn();
        }
    }


    public void authenticateFireBase(final IAuthenticationCallBack callBack) {
        authenticateFireBase(callBack, false);
    }

    /**
     * With tokenRefresh the cached session is wiped first, so a run started here goes through a
     * new account token and HTTP sign-in. The callback is replaced even when a run is already in
     * progress, and that run then reports to this caller.
     */
    public void authenticateFireBase(final IAuthenticationCallBack callBack, boolean tokenRefresh) {
        this.callBack = callBack;
        if (tokenRefresh) {
            setSignInResponse(null);
        }

        LAP.log(TAG, "authenticateFireBase", "isAuthenticationInitiated : " + isAuthenticationInitiated);
        if (!isAuthenticationInitiated) {
            isAuthenticationInitiated = true;
            authenticateFireBase();
        }
    }

    public void getAccountToken(final ITokenCallBack<AccountToken> tokenCallBack) {
        LAP.log(TAG, "getAccountToken", "in");

        // Every error, whatever its code, is reported as LIP_TOKEN_EXPIRED.
        AccountManager.getCurrentAccountToken(false, new ResponseListener<AccountToken>() {
            @Override
            public void onSuccess(AccountToken result) {
                LAP.log(TAG, "getAccountToken", "onSuccess: result : " + result);
                tokenCallBack.onSuccess(result);
            }

            @Override
            public void onError(IListener.ErrorCode errorCode, String errorMessage) {
                LAP.log(TAG, "getAccountToken", "onError : errorCode : " + errorCode + " errorMessage : " + errorMessage);
                tokenCallBack.OnError(IAuthenticationCallBack.LIP_TOKEN_EXPIRED);
            }
        });
    }

    private void doAutoSignIn() {
        LAP.log(TAG, "doAutoSignIn", "in");

        getAccountToken(new ITokenCallBack<AccountToken>() {
            @Override
            public void OnError(int errorCode) {
                LAP.log(TAG, "doAutoSignIn", "onError : errorCode : " + errorCode);
                // Resolves to the manager's onError, because ITokenCallBack declares OnError, so
                // the whole run ends.
                onError(errorCode);
            }

            @Override
            public void onSuccess(AccountToken result) {
                corazonSignIn(result);
            }
        });

    }

    /**
     * A missing TTL defaults to 0, so a device that never signed in reads as expired.
     */
    private boolean isTokenAlive() {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        long brownieTokenWillExpiry = applicationManager.getAppPreference().getPreference("brownie_token_ttl", 0L);
        return brownieTokenWillExpiry >= (System.currentTimeMillis() + TOKEN_THRESHOLD_MILLI_SECONDS);
    }

    private void corazonSignIn(AccountToken result) {
        LAP.log(TAG, "corazonSignIn", "result : " + result);

        // The old token is removed as soon as it is read, so it goes into one sign-in request
        // unless it is stored again.
        String oldGcmtoken = ApplicationManager.getInstance().getAppPreference().getPreference("old_gcmtoken", null);
        if (oldGcmtoken != null) {
            ApplicationManager.getInstance().clearPreference("old_gcmtoken");
        }

        String gcmToken = ApplicationManager.getInstance().getAppPreference().getPreference("gcmToken", null);

        signIn(oldGcmtoken, result.getAccessToken(), result.getIdToken(), gcmToken, AppUtils.getLanguageWithCountry('-'));
    }


    public void onError(int errorCode) {
        // removeCallbacks drops every pending post of the timeout, including extra ones left by
        // repeated passes through authenticate.
        authenticationManagerHandler.removeCallbacks(authenticationRunnable);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authErrorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LAP.error(TAG, "onError", "E0025", ApplicationManager.getInstance().getContext().getString(R.string.event_login_failed));
        // The flag is cleared before the callback runs, so the callback may start a new run from
        // inside OnError.
        isAuthenticationInitiated = false;
        callBack.OnError(errorCode);
    }

    public void onSuccess() {
        // autoLogin reports whether the last pass entered Firebase sign-in through the cached
        // branch.
        authenticationManagerHandler.removeCallbacks(authenticationRunnable);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("autoLogin", isAutoLogin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LAP.event(TAG, "onSuccess", ApplicationManager.getInstance().getContext().getString(R.string.event_login_success), jsonObject);
        isAuthenticationInitiated = false;
        callBack.onSuccess();
    }

    /**
     * The raw body and sentTokenToServer are stored before the fields are updated.
     * authenticateFireBase then rereads that stored body and, when the TTL is positive, takes the
     * cached branch into Firebase sign-in, so isAutoLogin is true after a fresh HTTP sign-in as
     * well.
     */
    public void onCorazonSignInSuccess(Response response) {
        LAP.log(TAG, "onCorazonSignInSuccess", " signInResponse received");

        AppPreference preference = ApplicationManager.getInstance().getAppPreference();
        preference.setPreference("sentTokenToServer", true);
        preference.setPreference("sign_in_response", response.getResponseBody());
        preference.setPreference("first_login", "y");
        // first_install is written only once, while first_login is set on every successful
        // sign-in.
        if (!preference.hasPreference("first_install")) {
            preference.setPreference("first_install", "y");
        }

        setSignInResponse(response.getResponseBody());
        authenticateFireBase();
    }

    public void onCorazonSignInFailure() {
        LAP.log(TAG, "onCorazonSignInFailure", "error : " + IAuthenticationCallBack.HTTP_SIGN_IN_ERROR);
        onError(IAuthenticationCallBack.HTTP_SIGN_IN_ERROR);
    }

    public void onFirebaseAuthenticated(String uid) {
        LAP.log(TAG, "onFirebaseAuthenticated", "uid" + uid);
        setAccountId(uid);
        // The account context comes from the stored body, not from the parsed field.
        setAccountContext(ApplicationManager.getInstance().getAppPreference().getPreference("sign_in_response", null));
        onSuccess();
    }

    public void onFirebaseAuthenticationFailure() {
        LAP.log(TAG, "onFirebaseAuthenticationFailure", "retry AutoSigin");
        // Starts a fresh account-token and HTTP sign-in pass, so each Firebase failure adds one
        // more pass to the same run.
        doAutoSignIn();
    }

    /**
     * Calls the private chain directly, skipping the isAuthenticationInitiated check and keeping
     * the current callback.
     */
    public void onUserInfoUpdate() {
        doAutoSignIn();
    }

    private void setAccountContext(String signInResponseStr) {
        if (TextUtils.isEmpty(signInResponseStr)) {
            return;
        }
        try {
            // Expects cfg.svcs to hold the string fields db, ws and lip and an object sus with url
            // and ch. Any missing key throws a JSONException, which is caught and printed, leaving
            // LAP and the account preference unchanged.
            JSONObject signInResponseJson = new JSONObject(signInResponseStr);
            JSONObject lipCtxObj = new JSONObject();

            JSONObject svcsObj = signInResponseJson.getJSONObject("cfg").getJSONObject("svcs");
            lipCtxObj.put("db", svcsObj.getString("db"));
            lipCtxObj.put("ws", svcsObj.getString("ws"));
            lipCtxObj.put("lip", svcsObj.getString("lip"));
            lipCtxObj.put("sus", svcsObj.getJSONObject("sus").getString("url"));
            lipCtxObj.put("susChannel", svcsObj.getJSONObject("sus").getString("ch"));
            LAP.setAccountContext(lipCtxObj);

            // For example, a db value of a/b/acct7 gives acct7; with no slash, lastIndexOf returns
            // -1 and the whole string is kept.
            String dbUrl = svcsObj.getString("db");
            // the account context is the last path segment of the database url
            String account = dbUrl.substring(dbUrl.lastIndexOf("/") + 1);
            ApplicationManager.getInstance().getAccountPreference().setAccountContext(account);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success the session is cleared and re-authentication starts; the callback gets its
     * result when that run ends. Error codes here are ErrorCode ordinals, not the
     * IAuthenticationCallBack constants.
     */
    public void changePassword(String accessToken, ChangePassword changePassword, final IAuthenticationCallBack callBack) {
        AccountManager.changePassword(accessToken, changePassword, new ResponseListener<AccountToken>() {
                    @Override
                    public void onSuccess(AccountToken result) {
                        // Clearing the session first forces the re-run through a new account
                        // token; if a run is already in progress, only the callback is swapped.
                        AuthenticationManager.this.setSignInResponse(null);
                        AuthenticationManager.this.authenticateFireBase(callBack);
                    }

                    @Override
                    public void onError(IListener.ErrorCode errorCode, String errorMessage) {
                        callBack.OnError(errorCode.ordinal());
                    }
                }
        );
    }

    public void onSignOut(String gcmTokenId) {
        LAP.event(TAG, "signOut", ApplicationManager.getInstance().getContext().getString(R.string.event_logout), null);

        LAP.setAccountContext(null);
        signOut(gcmTokenId);
        FirebaseAuth.getInstance().signOut();

        // Clears the stored keys an empty setSignInResponse clears, except brownie_firebase_token,
        // plus firebase_uri and save_user_info; the in-memory token fields are left as they are.
        AppPreference preference = ApplicationManager.getInstance().getAppPreference();
        preference.clearPreference("brownie_access_token");
        preference.clearPreference("sign_in_response");
        preference.clearPreference("brownie_token_ttl");
        preference.clearPreference("firebase_uri");
        preference.clearPreference("save_user_info");
    }

    public void onFireBaseSignout() {
        // Skips the in-progress check and keeps the current callback, like onUserInfoUpdate.
        authenticateFireBase();
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    private void initFirebase() {
    }

    public void getEnvironmentConfig(String applicationId) {
    }
}
