/*
 * Sends application Request objects over HTTP, either asynchronously through a Volley queue that
 * reports back to an AbstractMessageHandler, or synchronously over HttpURLConnection, returning a
 * Response. One instance, built from the first Context passed to getInstance, owns the queue and
 * the bearer token that both paths attach. The asynchronous path parses the body as JSON, wraps a
 * success as a completed Response, and maps failures to status-code strings before calling
 * handleError. Volley reads the token when it builds headers, so setting it before a request goes
 * out is enough.
 */
package com.jalnovia.brownie.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BrownieHttpTransportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTransportManager {
    private static final String TAG = "HttpTransportManager";
    /**
     * Set by the first getInstance(context) call; clearInstance sets it back to null so the next
     * call builds a new manager with a new queue and no tokens.
     */
    private static HttpTransportManager instance;
    private HttpTransport httpTransport;
    private RequestQueue vQueue;
    /**
     * Used in the error listener to reach the application object, which is cast to Session to
     * check connectivity.
     */
    private Context context;
    private String fireBaseToken;
    private String accessToken;

    /**
     * Volley.newRequestQueue creates and starts the queue right away, so requests can be added as
     * soon as the constructor returns.
     */
    private HttpTransportManager(Context context){
        this.context=context;
        httpTransport=new HttpTransport();
        vQueue = Volley.newRequestQueue(context);
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument and return the same
     * instance.
     */
    public static synchronized HttpTransportManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpTransportManager(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run, or after clearInstance.
     */
    public static synchronized HttpTransportManager getInstance(){
        return instance;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Send a Brownie message to a destination (endpoint) through the HTTP(S) protocol
     *
     * @param request
     */
    public synchronized void sendRequest(final Request request, final AbstractMessageHandler messageHandler) {
        // Callers who do not choose a method get POST.
        sendRequest(com.android.volley.Request.Method.POST,request, messageHandler);
    }

    /**
     * Only queues the request: the result arrives later through messageHandler.handleMessage or
     * handleError. A body that is not valid JSON raises JSONException, which is printed, and then
     * nothing is queued and no handler method is called; any other exception in this block becomes
     * a BrownieHttpTransportException with the body text in its message.
     */
    public synchronized void sendRequest(final int method, final Request request, final AbstractMessageHandler messageHandler) {
        String requestBody;
        JsonObjectRequest jsonObjReq;
        JSONObject requestJSONBody;

        requestBody = request.getBody();
        try {
            // A null body is sent as an empty JSON object, {}, rather than with no body.
            requestJSONBody = requestBody == null ? new JSONObject() : new JSONObject(requestBody);
            // Request a JSON object response from the provided URL.
            jsonObjReq = new JsonObjectRequest(method, request.getUri(),
                    requestJSONBody,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers this callback on the main thread by default, so the
                            // handler runs there.
                            LAP.log("HttpTransport", "send", "Response=" + response.toString());
                            com.jalnovia.brownie.common.Response responseObj = new com.jalnovia.brownie.common.Response();
                            responseObj.setEventType(request.getEventType());
                            responseObj.setResponseBody(response.toString());
                            // Every successful response is marked EVENT_COMPLETED with the
                            // request's event type, so the handler can route it like other events.
                            responseObj.setEventStatus(EventManager.EVENT_COMPLETED);
                            messageHandler.handleMessage(request, responseObj);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            com.jalnovia.brownie.common.Response response = new com.jalnovia.brownie.common.Response();
                            // With no response body the code comes from the error type: a
                            // NoConnectionError while the network receiver reports no connection
                            // gives "1000", a TimeoutError gives "408", and any other case,
                            // including a NoConnectionError while the receiver says connected,
                            // leaves the code unset.
                            if (error.networkResponse == null || error.networkResponse.data == null) {
                                if (error instanceof NoConnectionError) {
                                    // Requires the application class to be Session; any other
                                    // class makes this cast throw ClassCastException.
                                    if (!((Session) context.getApplicationContext()).getNetworkReceiver().isConnected()) {
                                        response.setResponseStatusCode("1000");
                                    }
                                } else if (error instanceof TimeoutError) {
                                    response.setResponseStatusCode("408");
                                }

                            } else {
                                // Only 401 and 500 are mapped; e.g. a 404 reply reaches
                                // handleError with no status code set, and the handler must read
                                // it from the VolleyError.
                                switch (error.networkResponse.statusCode) {
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        response.setResponseStatusCode("401");
                                        break;
                                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                        response.setResponseStatusCode("500");
                                        break;
                                }
                            }
                            // Called on every failure, whether or not a status code was set.
                            messageHandler.handleError(request,response,error);
                        }
                    }) {


                /**
                 * Passing request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Volley calls this at send time, so the token current then is used. put()
                    // adds to a copy, so the token stays off the headers every Request shares.
                    if (accessToken == null) {
                        // With no token, the request's own headers are sent as they are, or
                        // Volley's default headers when the request has none.
                        return request.getHeaders() == null ? super.getHeaders() : request.getHeaders();
                    }
                    // The capacity 1 fits the single Authorization entry added when the request
                    // has no headers.
                    Map<String, String> params = request.getHeaders() == null ? new HashMap<String, String>(1) : new HashMap<String, String>(request.getHeaders());
                    // Overwrites any Authorization entry from the request's headers; e.g. token
                    // abc gives the value "Bearer abc".
                    params.put("Authorization", String.format("Bearer %s", accessToken));
                    return params;
                }
            };

            // Timeout and retry count come from each Request, so a slow call can be given more
            // time than others.
            jsonObjReq.setRetryPolicy(getRetryPolicy(request));
            // Volley sends the request on its own worker threads, so this method returns before
            // any response arrives.
            vQueue.add(jsonObjReq);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            throw new BrownieHttpTransportException("BHTE0001", String.format("Exception while parsing request body: %s. Original message: %s", requestBody, e.getMessage()), e);
        }
    }

    /**
     * creates retry policy
     * @param request : Request object
     * @return
     */
    private DefaultRetryPolicy getRetryPolicy(final Request request) {
        // Timeout is in milliseconds and the backoff multiplier is 1, so each retry doubles the
        // timeout: a timeout of 5000 with 1 retry gives a first attempt of 5000 ms, then one of
        // 10000 ms.
        return new DefaultRetryPolicy(request.getTimeOut(), request.getRetry() , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Blocks the calling thread until the whole reply is read, so on Android it must run off the
     * main thread or it throws NetworkOnMainThreadException. Failures reach the caller as
     * IOException, not through a handler.
     */
    public com.jalnovia.brownie.common.Response sendSynchronousPostRequest(final Request request) throws IOException {
        URL url = new URL(request.getUri());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", String.format("Bearer %s", accessToken));
            // Needed before getOutputStream, or the connection will not accept a request body.
            urlConnection.setDoOutput(true);

            byte[] inputData = null;
            if (request.getBody() != null) {
                // The body is encoded as UTF-8, whatever the platform default is.
                inputData = request.getBody().getBytes("UTF-8");
            }

            // The output stream is opened even with no body, so a POST with an empty body is still
            // sent.
            try (OutputStream os = urlConnection.getOutputStream()) {
                if (inputData != null) {
                    os.write(inputData);
                }
            }

            // Forces the request to be sent and the status line to be read; the code itself is not
            // checked. For a status of 400 or more, getInputStream below throws, so error replies
            // surface as IOException.
            urlConnection.getResponseCode();
            String inputLine;
            StringBuffer responseString = new StringBuffer();

            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()))) {
                // readLine drops line breaks, so a reply spread over lines such as {, "a":1, } is
                // joined into one line; JSON text still parses the same.
                while ((inputLine = in.readLine()) != null) {
                    responseString.append(inputLine);
                }
            }
            LAP.log(TAG, "sendSynchronousPostRequest", "responseString.toString()=%s", responseString.toString());
            com.jalnovia.brownie.common.Response response = new com.jalnovia.brownie.common.Response();
            response.setEventType(request.getEventType());
            response.setResponseBody(responseString.toString());
            response.setEventStatus(EventManager.EVENT_COMPLETED);
            return response;
        } finally {
            // Runs in finally so the connection is released on exceptions too.
            urlConnection.disconnect();
        }
    }

    /**
     * Tokens set on the old instance do not carry over to the one built by the next
     * getInstance(context).
     */
    public void clearInstance() {
        instance = null;
    }

    public void setFireBaseToken(String fireBaseToken) {
        this.fireBaseToken = fireBaseToken;
    }
}
