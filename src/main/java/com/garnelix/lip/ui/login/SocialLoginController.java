package com.garnelix.lip.ui.login;

import android.app.Activity;
import android.text.TextUtils;

import com.garnelix.lip.LoginController;
import com.garnelix.lip.account.model.AuthorizeRequest;
import com.garnelix.lip.account.model.SocialIdentity;
import com.garnelix.lip.standin.SocialSignIn;
import com.garnelix.lip.ui.social.listeners.SocialClientListener;

/**
 * Runs a request's sign-in with its social provider and answers it when the screen resumes: a
 * SocialIdentity when the provider signs in a linked account, an error when it does not; a
 * request naming no provider is cancelled.
 */
public class SocialLoginController {

    private AuthorizeRequest pendingRequest;
    private SocialClientListener listener;
    private boolean requested;

    public void requestAuthorize(Activity activity, AuthorizeRequest request, SocialClientListener clientListener) {
        pendingRequest = request;
        listener = clientListener;
        requested = true;
    }

    /**
     * Delivers the answer of a pending request.
     */
    public void onResume() {
        if (!requested || listener == null) {
            return;
        }
        requested = false;
        AuthorizeRequest request = pendingRequest;
        pendingRequest = null;
        if (request == null || TextUtils.isEmpty(request.getProvider())) {
            listener.onSocialLoginCancel();
        } else {
            String provider = SocialSignIn.signIn(request.getProvider());
            if (provider != null) {
                listener.onSocialLoginSuccess(new SocialIdentity(provider));
            } else {
                listener.onSocialLoginError(LoginController.AUTHENTICATION_FAILED,
                        "No account is linked to " + request.getProvider());
            }
        }
    }

    public void onStop() {
        // The providers' sign-in holds no connection to release.
    }

    /**
     * Drops any pending request and the listener.
     */
    public void requestLogout() {
        requested = false;
        pendingRequest = null;
        listener = null;
    }
}
