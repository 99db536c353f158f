package com.garnelix.lip;

import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;

/**
 * Result of LoginController.requestLogin: one call per request, on the main thread.
 */
public interface LoginListener {

    void onLoginSuccess(UserInfo userInfo, AccountToken accountToken);

    void onLoginError(UserInfo userInfo, @LoginController.LoginErrorReason int errorCode, String errorMessage);
}
