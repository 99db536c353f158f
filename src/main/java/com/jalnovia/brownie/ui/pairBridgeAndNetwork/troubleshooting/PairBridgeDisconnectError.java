/*
 * Troubleshooting screen for a lost bridge pairing that fills the inherited header and body with
 * error text and labels the two inherited buttons cancel and retry, adding no click handling of
 * its own.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.troubleshooting;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.troubleshoot.TroubleShootActivity;

public class PairBridgeDisconnectError extends TroubleShootActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        body.setText(R.string.pair_bridge_error_body);
        header.setText(R.string.string_hmm);

        leftButton.setText(R.string.cancel);
        rightButton.setText(R.string.retry);
    }
}
