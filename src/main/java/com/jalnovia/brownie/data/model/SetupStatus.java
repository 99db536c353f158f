/*
 * Carries a setup stage code with its certificate and MFI value, plus an SSID and a serial number
 * that are filled in later through setters.
 */
package com.jalnovia.brownie.data.model;

/**
 * This class describes the setup attributes including setup status.
 */
public class SetupStatus {
    /**
     * Stage codes 0 to 3, each step adding Wi-Fi or a wider provisioning; the constructor does not
     * check that status is one of these codes.
     */
    public static final int SETUP_NO_WIFI_NO_PROVISION = 0;
    public static final int SETUP_WIFI_SET_NO_PROVISION = 1;
    public static final int SETUP_WIFI_SET_ANONYMOUS_PROVISION = 2;
    public static final int SETUP_WIFI_SET_FULL_PROVISION = 3;
    
    private int status;
    private String ssid;
    private String serial;
    private String cert;
    private int mfi;

    /**
     * Creates a setup status.
     *
     * @param status The status.
     * @param cert The certificate string.
     * @param mfi The MFI.
     */
    public SetupStatus(int status, String cert, int mfi) {
        // ssid and serial remain null until their setters run.
        this.status = status;
        this.cert = cert;
        this.mfi = mfi;
    }

    public int getSetupStatus() {
        return status;
    }
    
    public void setSetupStatus(int status) {
        this.status = status;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getMfi() {
        return mfi;
    }

    public void setMfi(int mfi) {
        this.mfi = mfi;
    }
}
