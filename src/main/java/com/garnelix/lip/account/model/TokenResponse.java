package com.garnelix.lip.account.model;

import com.google.gson.annotations.SerializedName;

/**
 * Tokens as the token endpoint returns them; expires_in is in seconds.
 */
public class TokenResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("id_token")
    private String idToken;
    @SerializedName("expires_in")
    private long expiresIn;
    /** Set when the session was opened through a social provider. */
    private SocialIdentity social;

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public SocialIdentity getSocial() {
        return social;
    }
}
