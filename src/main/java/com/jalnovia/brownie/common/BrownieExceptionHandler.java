/*
 * Logs each uncaught exception through LAP and then passes it to the handler it wraps, so the
 * wrapped handler's behaviour still runs afterwards.
 */
package com.jalnovia.brownie.common;

import android.content.Context;

import com.jalnovia.analytics.LAP;

public class BrownieExceptionHandler implements Thread.UncaughtExceptionHandler {


    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public BrownieExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String TAG = "BrownieExceptionHandler";
        LAP.log(TAG, "uncaughtException", "unhandled exception");
        LAP.exception(null, null, e);
        // defaultHandler must not be null, or this call throws inside the crash handler.
        this.defaultHandler.uncaughtException(t, e);
    }
}
