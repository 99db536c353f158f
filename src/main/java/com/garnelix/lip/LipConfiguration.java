/*
 * Holds the settings the SDK reads through LIPSdk.getConfiguration(). The Builder collects values
 * and build() copies them into a new instance that cannot be changed. AccountManager reads the
 * URLs, user agent and logger from it when it builds sign-in URLs and sends API requests.
 */
package com.garnelix.lip;

import com.jalnovia.harmony.discovery.IDiscoverLogger;

/**
 * The sign-in service's URLs and the app's settings for the SDK.
 * lidsLoginUrl: the web sign-in page; lidsSignOutUrl: base of the web sign-out; serverUrl: base of
 * the token, user info, password and sign-out API.
 */
public class LipConfiguration {

    /**
     * AccountManager.buildLidsUri appends response_type, redirect_uri, the PKCE challenge and
     * optional hints to this URL.
     */
    private final String lidsLoginUrl;
    /**
     * AccountManager.lidsSignOut appends the path segment signout and the redirect_uri, lang and
     * locale parameters to it.
     */
    private final String lidsSignOutUrl;
    /**
     * Sent as the User-Agent header of each API request when non-null; when null the SDK sets no
     * such header itself.
     */
    private final String appUserAgent;
    private final String accountInfoUrl;
    /**
     * AccountManager.send drops one trailing slash before adding the path; while this is null
     * every request fails with NOT_INITIALIZED.
     */
    private final String serverUrl;
    private final boolean isVerifyEmail;
    /**
     * When null, LIPSdk.log writes to Logcat instead.
     */
    private final IDiscoverLogger loggerCallback;
    private final String privacyPolicyUrl;
    private final String termsUseUrl;

    /**
     * Copies each builder value, so changing the builder afterwards does not alter this instance.
     */
    private LipConfiguration(Builder builder) {
        lidsLoginUrl = builder.lidsLoginUrl;
        lidsSignOutUrl = builder.lidsSignOutUrl;
        appUserAgent = builder.appUserAgent;
        accountInfoUrl = builder.accountInfoUrl;
        serverUrl = builder.serverUrl;
        isVerifyEmail = builder.isVerifyEmail;
        loggerCallback = builder.loggerCallback;
        privacyPolicyUrl = builder.privacyPolicyUrl;
        termsUseUrl = builder.termsUseUrl;
    }

    public String getLidsLoginUrl() {
        return lidsLoginUrl;
    }

    public String getLidsSignOutUrl() {
        return lidsSignOutUrl;
    }

    public String getAppUserAgent() {
        return appUserAgent;
    }

    public String getAccountInfoUrl() {
        return accountInfoUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Read on every LIPSdk.log call, so it takes effect as soon as initialize stores this
     * configuration.
     */
    public IDiscoverLogger getLoggerCallback() {
        return loggerCallback;
    }

    /**
     * No setting turns it on: the SDK's screens leave the screen timeout alone.
     */
    public boolean isKeepScreenOn() {
        return false;
    }

    /**
     * Every field starts as null or false, and build() checks none of them.
     */
    public static class Builder {
        private String lidsLoginUrl;
        private String lidsSignOutUrl;
        private String appUserAgent;
        private String accountInfoUrl;
        private String serverUrl;
        private boolean isVerifyEmail;
        private IDiscoverLogger loggerCallback;
        private String privacyPolicyUrl;
        private String termsUseUrl;

        public Builder setLidsLoginUrl(String lidsLoginUrl) {
            this.lidsLoginUrl = lidsLoginUrl;
            return this;
        }

        public Builder setLidsSignOutUrl(String lidsSignOutUrl) {
            this.lidsSignOutUrl = lidsSignOutUrl;
            return this;
        }

        public Builder setAppUserAgent(String appUserAgent) {
            this.appUserAgent = appUserAgent;
            return this;
        }

        public Builder setAccountInfoUrl(String accountInfoUrl) {
            this.accountInfoUrl = accountInfoUrl;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setIsVerifyEmail(boolean isVerifyEmail) {
            this.isVerifyEmail = isVerifyEmail;
            return this;
        }

        public Builder setLoggerCallback(IDiscoverLogger loggerCallback) {
            this.loggerCallback = loggerCallback;
            return this;
        }

        public Builder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Builder setTermsUseUrl(String termsUseUrl) {
            this.termsUseUrl = termsUseUrl;
            return this;
        }

        /**
         * Each call returns a new instance built from the builder's current values.
         */
        public LipConfiguration build() {
            return new LipConfiguration(this);
        }
    }
}
