package com.garnelix.lip.account.model;

/**
 * A social provider an account is linked to, e.g. "Google".
 */
public class SocialIdentity {

    private String provider;

    public SocialIdentity(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
