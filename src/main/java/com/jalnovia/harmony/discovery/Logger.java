package com.jalnovia.harmony.discovery;

/**
 * Static logging front for the discovery module. Each call is handed to the callback set through
 * {@link DeviceScanner#setLoggerCallback(IDiscoverLogger)}; while none is set, nothing is logged.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String logTag, String methodName, String message) {
        IDiscoverLogger callback = DeviceScanner.getLoggerCallback();
        if (callback != null) {
            callback.debug(logTag, message, methodName);
        }
    }

    public static void info(String logTag, String methodName, String message) {
        IDiscoverLogger callback = DeviceScanner.getLoggerCallback();
        if (callback != null) {
            callback.Info(logTag, message, methodName);
        }
    }

    public static void error(String logTag, String errorInfo, String methodName, String errorCode,
                             Exception e) {
        IDiscoverLogger callback = DeviceScanner.getLoggerCallback();
        if (callback != null) {
            callback.error(logTag, errorInfo, methodName, errorCode, e);
        }
    }
}
