package com.jalnovia.brownie.data.model;

/**
 * Bean representing the list of services contained within a default endpoint configuration
 *
 */
public class AppConfigSvcs {
    /**
     * The ws service
     */
    private String ws;

    /**
     * The db service
     */
    private String db;

    /**
     * The lip service
     */
    private String lip;

    /**
     * The lids service.
     */
    private AppConfigLids lids;

    /**
     * The sus service.
     */
    private AppConfigSus sus;

    /**
     * Returns the sus service
     *
     * @return Returns the sus service
     */

    public AppConfigSus getSus() {
        return sus;
    }

    /**
     * Sets the sus service.
     *
     */
    public void setSus(AppConfigSus s) {
        sus = s;
    }

    /**
     * Returns the lids service
     *
     * @return Returns the lids service
     */

    public AppConfigLids getLids() {
        return lids;
    }

    /**
     * Sets the lids service.
     *
     */
    public void setLids(AppConfigLids s) {
        lids = s;
    }

    /**
     * Returns the ws service
     *
     * @return Returns the ws service
     */

    public String getWs() {
        return ws;
    }

    /**
     * Sets the ws service.
     *
     */
    public void setWs(String s) {
        ws = s;
    }

    /**
     * Returns the db service
     *
     * @return Returns the db service
     */

    public String getDb() {
        return db;
    }

    /**
     * Sets the db service.
     *
     */
    public void setDb(String s) {
        db = s;
    }

    /**
     * Returns the lip service
     *
     * @return Returns the lip service
     */
    public String getLip() {
        return lip;
    }

    /**
     * Sets the lip service.
     *
     */
    public void setLip(String s) {
        lip = s;
    }

}
