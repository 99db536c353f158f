/*
 * BrownieLoginController calls onLoginSuccess first, then either onPostLoginSuccess or
 * onLoginFailure.
 */
package com.jalnovia.brownie.common;

public interface ILoginListener {
    void onLoginSuccess();
    void onLoginFailure(int errorCode);
    void onPostLoginSuccess();
}
