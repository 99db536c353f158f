/*
 * Wraps the system connectivity and Wi-Fi services in one lazily created instance. It reports
 * whether a network is connected, the network's type, whether Wi-Fi is on, and the current Wi-Fi
 * SSID.
 */
package com.jalnovia.brownie.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * Class to handle the network connectivity status for the app
 */
public class NetworkMonitor {

    private final ConnectivityManager connService;
    private static NetworkMonitor instance = null;
    private WifiManager wifiManager;
    private String currentSSID = "";

    /**
     * Creates the instance from the first context passed in; later calls return that instance and
     * ignore their own context.
     */
    public synchronized static NetworkMonitor getInstance(Context ctx) {
        if (instance == null) {
            instance = new NetworkMonitor(ctx);
        }
        return instance;
    }

    public NetworkMonitor(Context ctx) {
        wifiManager= (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        connService = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public synchronized static NetworkMonitor getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable()
    {
        final NetworkInfo activeNetworkInfo = connService.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public int getNetworkType(){
        final NetworkInfo activeNetworkInfo = connService.getActiveNetworkInfo();
        // With no active network this returns 8 instead of a type from NetworkInfo.
        return ((activeNetworkInfo != null) ? activeNetworkInfo.getType() : 8);
    }

    public String getSsid()
    {
        int networkType = getNetworkType();

        // The fallback 8 is not TYPE_WIFI, so with no active network, or on any non-Wi-Fi network,
        // the SSID is empty.
        if(ConnectivityManager.TYPE_WIFI!=networkType)
        {
            currentSSID="";
            return currentSSID;
        }

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo!=null){

            String ssid = wifiInfo.getSSID();

            if(ssid!=null)
                currentSSID = ssid.replace("\"","");
            else
                currentSSID="";
        }else currentSSID="";

        return (!TextUtils.isEmpty(currentSSID))?currentSSID:"";
    }

    public boolean isWifiEnable() {
        return wifiManager.isWifiEnabled();
    }
}
