package com.jalnovia.brownie.data.model;

/**
 * Bean representing the lids service contained with an endpoint service list
 *
 */
public class AppConfigLids {

    /**
     * The base url for lids
     */
    private String baseUrl;

    /**
     * The webssourl for lids
     */
    private String webssoUrl;

    /**
     * The account info url for lids
     */
    private String accountInfoUrl;

    /**
     * Return the account info url for lids
     *
     * @return Returns the account info url for lids
     */

    public String getAccountInfoUrl() {
        return accountInfoUrl;
    }

    /**
     * Sets the account info url for lids
     *
     */
    public void setAccountInfoUrl(String accountInfoUrl) {
        this.accountInfoUrl = accountInfoUrl;
    }

    /**
     * Returns the web sso url for lids
     *
     * @return Returns the web sso url for lids
     */
    public String getWebssoUrl() {
        return webssoUrl;
    }

    /**
     * Sets the web sso url for lids
     *
     */
    public void setWebssoUrl(String webssoUrl) {
        this.webssoUrl = webssoUrl;
    }

    /**
     * Returns the base url for lids
     *
     * @return Returns the base url for lids
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets the base url for lids
     *
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
