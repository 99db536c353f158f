package com.garnelix.lip.network;

/**
 * Result of one SDK request, delivered on the main thread.
 */
public interface ResponseListener<T> extends IListener {

    void onSuccess(T result);

    void onError(ErrorCode errorCode, String errorMessage);
}
