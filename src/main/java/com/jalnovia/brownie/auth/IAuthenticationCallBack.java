/*
 * Receives the single outcome of an authentication run, with its error codes.
 */
package com.jalnovia.brownie.auth;

public interface IAuthenticationCallBack<T> {

    int LIP_TOKEN_EXPIRED = 0;

    int HTTP_SIGN_IN_ERROR = 1;

    int FIREBASE_TIMEOUT = 2;

    void OnError(int errorCode);

    void onSuccess();
}
