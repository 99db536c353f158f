package com.jalnovia.brownie.ui.popSwitch.troubleshoot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.troubleshoot.TroubleShootActivity;

/**
 * Subclass of {@link TroubleShootActivity} to display information about errors when updating a pop
 * up switch's firmware
 */
public class SwitchFWUpdateError extends TroubleShootActivity {
    private static final String KEY_BUTTON_BATTERY_LOW = "btn_battery_low";
    private static final String KEY_BUTTON_NAME = "buttonName";

    private String switchName;

    /**
     * The method is triggered when the activity is started for the first time.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut
     *                           down then this Bundle contains the data it most recently supplied
     *                           in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The battery-low screen wins over the named-switch screen, and only when the flag is
        // present and true; a false flag falls through to the normal firmware error.
        if (getIntent().hasExtra(KEY_BUTTON_BATTERY_LOW) && getIntent()
                .getBooleanExtra(KEY_BUTTON_BATTERY_LOW, false)) {
            // Show battery low error screen
            body.setText(R.string.switch_battery_error_msg);
            header.setText(R.string.string_hmm);
            // Battery-low offers a single acknowledge action, so the left button is removed rather
            // than relabelled.
            leftButton.setVisibility(View.GONE);
            rightButton.setText(R.string.my_devices_got_it);

        } else {
            // Normal firm update error screen
            if (getIntent().hasExtra(KEY_BUTTON_NAME)) {
                switchName = getIntent().getExtras().getString(KEY_BUTTON_NAME);
                // The switch name is upper-cased before it is formatted into the message, for
                // example "kitchen" is shown as "KITCHEN".
                body.setText(getString(R.string.fw_update_switch_error_with_name,
                        switchName.toUpperCase()));
            } else {
                body.setText(getString(R.string.fw_update_switch_error));
            }
            header.setText(R.string.string_hmm);
            leftButton.setText(R.string.cancel); // cancel
            rightButton.setText(R.string.retry); // retry
        }
    }

    public static Intent getStartIntentForBatteryLow(Context ctx, boolean isBatteryLow) {
        Intent intent = new Intent(ctx, SwitchFWUpdateError.class);
        // With CLEAR_TOP, an instance of this screen already in the task is reused and the
        // activities above it are finished, instead of stacking a second error screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_BUTTON_BATTERY_LOW, isBatteryLow);
        return intent;
    }

    /**
     * Unlike the battery-low intent, this one adds no flags.
     */
    public static Intent getStartIntentForButtonName(Context ctx, String buttonName) {
        Intent intent = new Intent(ctx, SwitchFWUpdateError.class);
        intent.putExtra(KEY_BUTTON_NAME, buttonName);
        return intent;
    }
}
