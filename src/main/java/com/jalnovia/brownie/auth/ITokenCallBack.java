/*
 * Receives either a fetched result of type T or an integer error code.
 */
package com.jalnovia.brownie.auth;

public interface ITokenCallBack<T> {

    void OnError(int errorCode);

    void onSuccess(T result);
}
