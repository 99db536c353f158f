package com.jalnovia.brownie.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnovia.analytics.LAP;

/**
 * Registered by Session for CONNECTIVITY_ACTION. Each broadcast re-reads the active network, and
 * a change of state is reported through Session.notifyNetworkChange, which opens or closes the
 * no-internet screen.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    private final Session session;
    private final ConnectivityManager connectivityManager;
    /**
     * Starts as connected, matching Session, which treats the app as online until told otherwise.
     */
    private boolean lastConnected = true;

    public NetworkStateReceiver(Session session) {
        this.session = session;
        this.connectivityManager =
                (ConnectivityManager) session.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when there is an active network that is connected.
     */
    public boolean isConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isConnected();
        LAP.log(TAG, "onReceive", "connected=" + connected);
        if (connected != lastConnected) {
            lastConnected = connected;
            session.notifyNetworkChange(connected);
        }
    }
}
