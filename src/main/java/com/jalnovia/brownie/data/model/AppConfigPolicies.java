package com.jalnovia.brownie.data.model;

/**
 * Bean representing a default endpoint configuration's policies
 *
 */
public class AppConfigPolicies {

    /**
     * The tos
     */
    private Long tos;
    /**
     * The eula
     */
    private Long eula;

    /**
     * The privacy policy
     */
    private Long privacy;

    /**
     * Returns the tos
     *
     * @return Returns the tos
     */

    public Long getTos() {
        return tos;
    }

    /**
     * Sets the tos
     *
     */
    public void setTos(Long i) {
        tos = i;
    }

    /**
     * Returns the eula
     *
     * @return Returns the eula
     */
    public Long getEula() {
        return eula;
    }

    /**
     * Sets the eula
     *
     */
    public void setEula(Long i) {
        eula = i;
    }

    /**
     * Returns the privacy policy
     *
     * @return Returns the privacy policy
     */
    public Long getPrivacy() {
        return privacy;
    }

    /**
     * Sets the privacy policy
     *
     */
    public void setPrivacy(Long i) {
        privacy = i;
    }
}
