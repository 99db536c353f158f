package com.jalnovia.brownie.common;

import com.jalnovia.analytics.LAP;
import com.jalnovia.harmony.discovery.IDiscoverLogger;

/**
 * Logger handed to the discovery module and the sign-in SDK; every call is written through LAP.
 */
public class ILIPLogger implements IDiscoverLogger {

    @Override
    public void debug(String logTag, String message, String methodName) {
        LAP.log(logTag, methodName, message);
    }

    @Override
    public void error(String logTag, String errorInfo, String methodName, String errorCode,
                      Exception e) {
        if (e != null) {
            LAP.exception(logTag, methodName, e);
        }
        LAP.error(logTag, methodName, errorCode, errorInfo);
    }

    @Override
    public void Info(String logTag, String message, String methodName) {
        LAP.log(logTag, methodName, message);
    }
}
