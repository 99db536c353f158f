/*
 * Carries the result of an authorization, which is an auth code, provider, redirect URI and client
 * ID, read and written through plain accessors. Gson maps authCode to the JSON key "code" rather
 * than to its field name.
 */
package com.garnelix.lip.account.model;

import com.google.gson.annotations.SerializedName;

public class AuthorizeResponse {

    public static final String PROVIDER = "provider";
    public static final String AUTH_CODE = "authCode";
    public static final String REDIRECT_URI = "redirectUri";
    public static final String CLIENT_ID = "clientId";

    @SerializedName("code")
    private String authCode;
    private String provider;
    private String redirectUri;
    private String clientId;

    /**
     * Gson can use this no-argument constructor. It starts with a fixed default provider and
     * leaves the other fields null.
     */
    public AuthorizeResponse(){
        this.provider = "logitech";
    }

    public AuthorizeResponse(String provider, String authCode){
        this.provider = provider;
        this.authCode = authCode;
    }

    public void setAuthCode(String authCode){
        this.authCode = authCode;
    }

    public String getAuthCode(){
        return authCode;
    }

    public String getProvider() {
        return provider;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
