/*
 * Troubleshooting screen for a bridge firmware update error that reuses the TroubleShootActivity
 * layout, fills its header and body, and keeps only the right button as an acknowledgement.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.troubleshooting;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.troubleshoot.TroubleShootActivity;

public class BridgeFWUpdateError extends TroubleShootActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        body.setText(R.string.updating_firmware_error);
        header.setText(R.string.string_hmm);

        rightButton.setText(R.string.pair_bridge_got_it);
        leftButton.setVisibility(View.GONE);
    }
}
