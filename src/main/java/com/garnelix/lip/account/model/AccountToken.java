package com.garnelix.lip.account.model;

import com.google.gson.Gson;

/**
 * The signed-in account's tokens. getSocial() is non-null when the account signed in through a
 * social provider and has no password.
 */
public class AccountToken {

    private static final Gson GSON = new Gson();

    private String accessToken;
    private String idToken;
    private String refreshToken;
    /** Expiry of the access token, epoch milliseconds. */
    private long expiresAt;
    private SocialIdentity social;

    /**
     * Reads a token endpoint reply.
     */
    public static AccountToken fromTokenResponse(String json) {
        RefreshResponse response = GSON.fromJson(json, RefreshResponse.class);
        if (response == null || response.getAccessToken() == null) {
            return null;
        }
        AccountToken token = new AccountToken();
        token.accessToken = response.getAccessToken();
        token.idToken = response.getIdToken();
        token.refreshToken = response.getRefreshToken();
        token.expiresAt = System.currentTimeMillis() + response.getExpiresIn() * 1000L;
        token.social = response.getSocial();
        return token;
    }

    public static AccountToken fromJson(String json) {
        return GSON.fromJson(json, AccountToken.class);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public SocialIdentity getSocial() {
        return social;
    }
}
