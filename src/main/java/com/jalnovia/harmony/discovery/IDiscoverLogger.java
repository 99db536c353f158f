/*
 * Logging contract for discovery code, tagging each debug, error or info message with its method.
 */
package com.jalnovia.harmony.discovery;

public interface IDiscoverLogger {
    void debug(String logTag, String message, String methodName);
    void error(String logTag, String errorInfo, String methodName, String errorCode, Exception e);
    void Info(String logTag, String message, String methodName);
}
