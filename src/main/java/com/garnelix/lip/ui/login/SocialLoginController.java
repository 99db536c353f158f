package com.garnelix.lip.ui.login;

import android.app.Activity;
import android.text.TextUtils;

import com.garnelix.lip.account.model.AuthorizeRequest;
import com.garnelix.lip.account.model.SocialIdentity;
import com.garnelix.lip.ui.social.listeners.SocialClientListener;

/**
 * Stand-in for the social providers' sign-in clients: a request naming a provider is answered,
 * when the screen resumes, with a SocialIdentity for that provider; one naming none is cancelled.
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
            listener.onSocialLoginSuccess(new SocialIdentity(request.getProvider()));
        }
    }

    public void onStop() {
        // The stand-in holds no connection to release.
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
