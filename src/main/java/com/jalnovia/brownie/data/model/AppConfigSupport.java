package com.jalnovia.brownie.data.model;

/**
 * Bean representing the default endpoint configuration's support data
 *
 */
public class AppConfigSupport {
    /**
     * The home kit site
     */
    private String homeKit;

    /**
     * Returns the home kit site
     *
     * @return Returns the home kit site
     */
    public String getHomeKit() {
        return homeKit;
    }

    /**
     * Sets the home kit site
     *
     */
    public void setHomeKit(String s) {
        homeKit = s;
    }
}
