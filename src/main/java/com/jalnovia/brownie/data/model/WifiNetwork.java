/*
 * Describes a Wi-Fi network and carries it between Android components as a Parcelable. Only ssid,
 * securityType, signalStrength and password go through the parcel. isHidden is rebuilt from
 * securityType on arrival, and cert, channel and encryption are lost. equals and hashCode look
 * only at ssid, so networks with the same name count as one in sets and maps.
 */
package com.jalnovia.brownie.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WifiNetwork implements Parcelable {
    private String ssid;
    /**
     * Gson reads and writes this field under the key "signal_strength".
     */
    @SerializedName("signal_strength")
    private String signalStrength;
    private String securityType;
    private String password;
    /**
     * The field-setting constructors make this true exactly when securityType is empty. For
     * example, "" gives true and "WPA2" gives false.
     */
    private boolean isHidden;
    private String cert;
    private String channel;
    private List<String> encryption;

    public WifiNetwork() {
    }

    /**
     * _securityType must not be null, because length() is called on it.
     */
    public WifiNetwork(String _ssid, String _securityType, String _signalStrength, String _pwd) {
        ssid = _ssid;
        securityType = _securityType;
        signalStrength = _signalStrength;
        password = _pwd;
        isHidden = _securityType.length() == 0? true : false;
    }

    public WifiNetwork(String _ssid, String _securityType, String _signalStrength, String _pwd, List<String> _encryption) {
        ssid = _ssid;
        securityType = _securityType;
        signalStrength = _signalStrength;
        password = _pwd;
        isHidden = _securityType.length() == 0? true : false;
        encryption = _encryption;
    }

    /**
     * Sets only cert. Every other field stays null and isHidden stays false.
     */
    public WifiNetwork(String _cert) {
        cert = _cert;
    }

    /**
     * Reads the array in the order writeToParcel wrote it (ssid, securityType, signalStrength,
     * password), and its length must match the four elements written. securityType must have been
     * non-null when written, because isHidden is recomputed from its length.
     */
    public WifiNetwork(Parcel in) {
        String[] ss = new String[4];
        in.readStringArray(ss);
        ssid = ss[0];
        securityType = ss[1];
        signalStrength = ss[2];
        password = ss[3];
        isHidden = securityType.length() == 0;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSignalStrength() {
        return signalStrength;
    }

    public void setSignal_Strength(String signal_strength) {
        this.signalStrength = signal_strength;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public List<String> getEncryption() {
        return encryption;
    }

    public void setEncryption(List<String> encryption) {
        this.encryption = encryption;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor. isHidden is not written
        // because the reader derives it again.
        dest.writeStringArray(
                new String[]{ssid, securityType, signalStrength, password}
        );
    }

    @Override
    public String toString() {
        // Leaves out password and securityType.
        return String.format("ssid: %s, channel: %s, signalStrength: %s, encryption: {%s}", ssid, channel, signalStrength, encryption);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WifiNetwork)) return false;
        WifiNetwork network = (WifiNetwork) o;
        // Two networks are equal when their ssids are equal or both null. For example, two "Home"
        // networks with different passwords are equal.
        return getSsid() != null ? getSsid().equals(network.getSsid()) : network.getSsid() == null;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ssids give equal hashes, and a null ssid hashes to 0.
        return getSsid() != null ? getSsid().hashCode() : 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild WifiNetwork objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<WifiNetwork> CREATOR
            = new Parcelable.Creator<WifiNetwork>() {
        public WifiNetwork createFromParcel(Parcel in) {
            return new WifiNetwork(in);
        }

        public WifiNetwork[] newArray(int size) {
            return new WifiNetwork[size];
        }
    };
}
