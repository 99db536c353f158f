package com.jalnovia.brownie.ui.popSwitch.troubleshoot;

import android.os.Bundle;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.troubleshoot.TroubleShootActivity;

/**
 * Subclass of {@link TroubleShootActivity} to display information about errors when adding pop up
 * switch
 */
public class SwitchAdditionError extends TroubleShootActivity {
    /** The method is triggered when the activity is started for the first time.

     * @param savedInstanceState If the activity is being re-initialized after previously being shut
     *                           down then this Bundle contains the data it most recently supplied
     *                           in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The body, header and button fields come from TroubleShootActivity and are only written
        // after super.onCreate, so these texts replace anything the base class sets for them.
        super.onCreate(savedInstanceState);

        body.setText(R.string.add_switch_error);
        header.setText(R.string.string_hmm);
        leftButton.setText(R.string.cancel);// cancel
        rightButton.setText(R.string.retry);// retry
    }
}
