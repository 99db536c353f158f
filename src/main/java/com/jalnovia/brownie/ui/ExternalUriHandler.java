/*
 * Receives a URI, and when its scheme is "brownie" it forwards the host part as the "host" extra
 * to whichever activity class the Session reports as current. It then closes itself in every case.
 */
package com.jalnovia.brownie.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.common.Session;

/**
 * Handles the custom "brownie" URI scheme and redirects to the current
 * activity passing the host value.
 */
public class ExternalUriHandler extends Activity {

    protected Session mSession = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the application object is a Session; the cast throws otherwise.
        mSession = (Session) getApplication();
        Uri data = getIntent().getData();
        String scheme = data.getScheme();
        String host = data.getHost();

        LAP.log(ExternalUriHandler.class.getName(),"OnCreate","Scheme : " + scheme + " host  : " + host);
        // URIs with any other scheme start nothing; the handler only finishes.
        if("brownie".equals(scheme)) {
            Class currentActivity = mSession.getCurrentActivity();
            if(null != currentActivity) {
                Intent intent = new Intent(getApplicationContext(), currentActivity);
                intent.putExtra("host", host);
                // SINGLE_TOP lets the current activity receive the host without a duplicate
                // instance being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
    }
}
