package com.jalnovia.brownie.data.model;

/**
 * Bean representing the software update service contained with an endpoint service list
 *
 */
public class AppConfigSus {

    /**
     * The url of the update service
     */
    private String url;

    /**
     * The update channel
     */
    private String ch;

    /**
     * Returns the url of the update service
     *
     * @return Returns the url of the update service
     */
    public String getUrl() {
        return url;
    }
}
