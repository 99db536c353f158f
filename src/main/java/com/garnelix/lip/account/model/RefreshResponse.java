/*
 * Adds an hmac value and a refresh token to the token response, and Gson reads the refresh token
 * from the JSON key "refresh_token".
 */
package com.garnelix.lip.account.model;

import com.google.gson.annotations.SerializedName;

class RefreshResponse extends TokenResponse {
    private String hmac;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getHmac(){
        return hmac;
    }
}
