/*
 * Logs every received broadcast and forwards it to the app's Session through
 * onExternalMediaStateChange; the application object must be a Session for the cast to succeed.
 */
package com.jalnovia.brownie.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnovia.analytics.LAP;

public class ExternalMediaMonitor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LAP.log(getClass().getSimpleName(), "onReceive", "Intent=" + intent.toString());
        ((Session) context.getApplicationContext()).onExternalMediaStateChange();
    }
}
