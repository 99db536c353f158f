/*
 * Describes one HTTP call: URI, body, event type, retry count, timeout and an Android Message. Its
 * headers are built on top of a static set of standard headers shared by every Request.
 */
package com.jalnovia.brownie.common;

import android.os.Message;

import java.util.HashMap;

public class Request
{
    public static void initialize(String mAppVersion, String mAppBuildNo, String mAppId, String mMachineId, String mSessionId)
    {
        // Writes into the shared static map, so it affects every Request without its own headers
        // and every later setHeaders call.
        stdHeader.put("appVersion", mAppVersion);
        stdHeader.put("appBuildNo", mAppBuildNo);
        stdHeader.put("appId", mAppId);
        stdHeader.put("deviceId", mMachineId);
        stdHeader.put("sessionId", mSessionId);
    }
    public HashMap<String,String> getHeaders()
    {
        // stdHeader is never null, so this returns the shared standard map itself whenever
        // setHeaders has not been called.
        return (headers == null && stdHeader != null)? stdHeader : headers;
    }

    public void setHeaders(HashMap<String,String> header)
    {
        // header must be non-null. Standard headers go in first so that a caller's key wins; for
        // example, sessionId "b" replaces a standard sessionId "a".
        headers = new HashMap<String,String>(header.size() + stdHeader.size());
        headers.putAll(stdHeader);
        headers.putAll(header);
    }

    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRetry(final int retry)
    {
        mRetry = retry;
    }

    public int getRetry()
    {
        return mRetry;
    }

    public void setTimeOut(final int timeOutMs)
    {
        mTimeOutMs = timeOutMs;
    }

    public int getTimeOut()
    {
        return mTimeOutMs;
    }

    public Message getMsg() {
        return msg;
    }

    public void setMsg(Message msg) {
        this.msg = msg;
    }

    private static HashMap<String, String> stdHeader = new HashMap<String, String>(5);

    private HashMap<String, String> headers = null;
    private short eventType;
    private String uri;
    private String body;
    private Message msg;
    /**
     * These defaults apply unless setRetry and setTimeOut are called; the timeout is in
     * milliseconds.
     */
    private int mRetry = -1;
    private int mTimeOutMs = 30000;

}
