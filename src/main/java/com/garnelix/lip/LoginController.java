package com.garnelix.lip;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garnelix.lip.account.AccountManager;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;
import com.garnelix.lip.ui.login.LoginSelectorActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Starts the web sign-in (LoginSelectorActivity, then LidsLoginActivity in the browser) and reports
 * its result once to the registered LoginListener, on the main thread.
 */
public final class LoginController {

    /** The user left the sign-in page or the browser could not be opened. */
    public static final int USER_CANCELLED = 0;
    /** The service could not be reached. */
    public static final int NETWORK_ERROR = 1;
    /** The service refused the code or the new token. */
    public static final int AUTHENTICATION_FAILED = 2;
    /** LIPSdk.initialize has not been called yet. */
    public static final int NOT_INITIALIZED = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginErrorReason {
    }

    private static LoginController instance;

    private LoginListener loginListener;
    private AuthorizeListener authListener;
    private LoginOptions options;
    private boolean requestFromMS;
    private boolean requestPending;

    private LoginController() {
    }

    public static synchronized LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }

    /**
     * The listener gets the result of the next request; null removes it.
     */
    public void registerLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    /**
     * The listener gets the result of the next authorize flow; null removes it.
     */
    public void registerAuthListener(AuthorizeListener listener) {
        authListener = listener;
    }

    public AuthorizeListener getAuthListener() {
        return authListener;
    }

    /**
     * Marks the next request as made from the app's account settings.
     */
    public void requestFromMS(boolean fromMS) {
        requestFromMS = fromMS;
    }

    public void requestLogin(Activity activity, LoginOptions loginOptions) {
        requestLogin(activity, loginOptions, false, false);
    }

    /**
     * @param launchAccountInfo opens the service's account page instead of the sign-in page
     * @param noSignUp          opens the sign-in page without its sign-up link
     */
    public void requestLogin(Activity activity, LoginOptions loginOptions, boolean launchAccountInfo, boolean noSignUp) {
        options = loginOptions != null ? loginOptions : new LoginOptions.Builder().build();
        requestPending = true;
        if (LIPSdk.getConfiguration() == null) {
            new Handler(Looper.getMainLooper()).post(() -> notifyLoginError(NOT_INITIALIZED, "Sign-in is not configured"));
            return;
        }
        LoginSelectorActivity.launchAccountInfo = launchAccountInfo;
        LoginSelectorActivity.launchLidsNoSignUp = noSignUp;
        activity.startActivity(new Intent(activity, LoginSelectorActivity.class));
    }

    /**
     * Forgets the account's tokens on this device.
     *
     * @param revoke also ends the tokens at the service
     */
    public void requestLogout(boolean revoke) {
        requestFromMS = false;
        AccountManager.signOut(revoke);
    }

    public LoginOptions getOptions() {
        return options != null ? options : new LoginOptions.Builder().build();
    }

    /**
     * Reports a success; a request is reported once, later calls are dropped.
     */
    public void notifyLoginSuccess(UserInfo userInfo, AccountToken accountToken) {
        if (!requestPending) {
            return;
        }
        requestPending = false;
        requestFromMS = false;
        LIPSdk.log("LoginController", "notifyLoginSuccess", "signed in");
        if (loginListener != null) {
            loginListener.onLoginSuccess(userInfo, accountToken);
        }
    }

    public void notifyLoginError(@LoginErrorReason int reason, String message) {
        if (!requestPending) {
            return;
        }
        requestPending = false;
        requestFromMS = false;
        LIPSdk.log("LoginController", "notifyLoginError", reason + " " + message);
        if (loginListener != null) {
            loginListener.onLoginError(null, reason, message);
        }
    }
}
