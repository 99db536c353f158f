package com.jalnovia.harmony.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP helpers used by the gateways to talk to devices on the LAN.
 */
public final class Utils {

    private static final String CONTENT_TYPE_JSON = "application/json";

    private Utils() {
    }

    /**
     * GET without a timeout of its own. Returns the body, or null on any failure.
     */
    public static String sendGet(String url) {
        return sendGet(url, -1);
    }

    /**
     * GET with connect and read timeouts in milliseconds (0 or less keeps the defaults). Returns
     * the body, or null on any failure.
     */
    public static String sendGet(String url, int timeout) {
        try {
            return readFully(getResponseAsStream("GET", url, timeout, null, null));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * POSTs a JSON body. Returns the response body, or null on any failure.
     */
    public static String sendPost(String url, String json) {
        HashMap<String, String> headers = new HashMap<String, String>(1);
        headers.put("Content-Type", CONTENT_TYPE_JSON);
        return sendPost(url, json, headers);
    }

    /**
     * POSTs a body with the given request headers. Returns the response body, or null on any
     * failure.
     */
    public static String sendPost(String url, String body, HashMap<String, String> headers) {
        try {
            return readFully(getResponseAsStream("POST", url, -1, body, headers));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the request and returns the response stream. Failures are thrown as they come from
     * the connection, so an unknown host arrives as {@link java.net.UnknownHostException}.
     *
     * @param method  "GET" or "POST"
     * @param timeout connect and read timeout in milliseconds; 0 or less keeps the defaults
     * @param body    request body, or null to send none
     * @param headers request headers, or null
     */
    public static InputStream getResponseAsStream(String method, String url, int timeout,
                                                  String body, HashMap<String, String> headers)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (timeout > 0) {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        return connection.getInputStream();
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
