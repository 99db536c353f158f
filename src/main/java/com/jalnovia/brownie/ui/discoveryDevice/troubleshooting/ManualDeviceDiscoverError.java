/*
 * Troubleshooting screen shown when a device could not be found manually, worded with the plugin
 * name in upper case. The retry count passed through getStartIntent picks between a first-failure
 * message with cancel and retry buttons and a repeated-failure message with a single acknowledge
 * button.
 */
package com.jalnovia.brownie.ui.discoveryDevice.troubleshooting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.troubleshoot.TroubleShootActivity;

/**
 * Brownie Device Manual Discovery Failure
 */

public class ManualDeviceDiscoverError extends TroubleShootActivity {

    public static final String DEVICE_PLUGIN_NAME = "DevicePluginName";
    public static final String DEVICE_DISCOVERY_RETRY_COUNT = "DeviceDiscoveryRetryCount";
    private String plugin;
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            // A missing count or a value of -1 leaves retryCount at 0, which is treated like a
            // first failure.
            if (intent.getInt(DEVICE_DISCOVERY_RETRY_COUNT, -1) != -1) {
                retryCount = intent.getInt(DEVICE_DISCOVERY_RETRY_COUNT);
            }
            // The plugin name extra is upper-cased before being placed in the message, and the
            // repeated-failure text receives it twice.
            String pluginName = intent.getString(DEVICE_PLUGIN_NAME).toUpperCase();
            // Counts above 1 select the repeated-failure text; for example 2 uses the "two"
            // string, while 0 or 1 use the "one" string.
            if (retryCount > 1) {
                plugin = getString(R.string.device_not_found_retry_count_two, pluginName, pluginName);
            } else {
                plugin = getString(R.string.device_not_found_retry_count_one, pluginName);
            }
        }

        body.setText(plugin);
        header.setText(R.string.string_hmm);
        // The same threshold as the message decides the buttons: above 1 only an acknowledge
        // button remains, otherwise cancel and retry are offered.
        if (retryCount > 1) {
            rightButton.setText(R.string.pair_bridge_got_it);
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setText(R.string.cancel);
            rightButton.setText(R.string.retry);
        }
    }

    /**
     * Packs the plugin name and retry count under the keys read in onCreate and sets
     * reorder-to-front so an existing instance is brought to the top.
     */
    public static Intent getStartIntent(Context context, String pluginName, int retryCount) {
        Intent intent = new Intent(context, ManualDeviceDiscoverError.class);
        intent.putExtra(DEVICE_PLUGIN_NAME, pluginName);
        intent.putExtra(DEVICE_DISCOVERY_RETRY_COUNT, retryCount);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
