/*
 * Troubleshooting screen for a gateway discovery problem, with two variants chosen by a boolean
 * extra. The no-device variant shows one acknowledge button; otherwise the error variant offers
 * cancel and retry. getStartIntent builds the intent carrying that flag.
 */
package com.jalnovia.brownie.ui.discoveryDevice.troubleshooting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.troubleshoot.TroubleShootActivity;

public class FritzBoxNotFoundError extends TroubleShootActivity {
    public static final String NO_DEVICE_FOUND = "no_device_found";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header.setText(R.string.string_hmm);
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            // A missing extra reads as false and selects the cancel/retry variant; with no extras
            // bundle at all only the header is set here.
            boolean noDevices = intent.getBoolean(NO_DEVICE_FOUND);
            if (noDevices) {
                body.setText(R.string.fritzbox_no_device_found);
                leftButton.setVisibility(View.GONE);
                rightButton.setText(R.string.my_devices_got_it);
            } else {
                body.setText(R.string.fritzbox_error_screen);
                leftButton.setText(R.string.cancel);
                rightButton.setText(R.string.retry);
            }
        }
    }

    public static Intent getStartIntent(Context context, boolean isNoDeviceFound) {
        Intent intent = new Intent(context, FritzBoxNotFoundError.class);
        // Reorder-to-front brings an existing instance of this activity in the task to the top
        // instead of starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(NO_DEVICE_FOUND, isNoDeviceFound);
        return intent;
    }
}
