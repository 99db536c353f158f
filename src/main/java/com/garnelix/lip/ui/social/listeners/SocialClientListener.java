/*
 * Callbacks a social sign-in client reports through: a SocialIdentity on success, progress text,
 * cancellation, or a failure code with its message.
 */
package com.garnelix.lip.ui.social.listeners;

import com.garnelix.lip.account.model.SocialIdentity;

/**
 * Callbacks of a social sign-in client.
 */
public interface SocialClientListener {

    void onSocialLoginSuccess(SocialIdentity socialIdentity);

    void onSocialLoginProgress(String message);

    void onSocialLoginCancel();

    void onSocialLoginError(int failureCode, String message);
}
