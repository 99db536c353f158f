/*
 * Shows a help screen for a notification alert on top of the shared troubleshoot layout. The body
 * message is picked from the "alertCode" extra, and the "alertName" extra is filled into the
 * locked-device messages. Only the two locked codes reveal the right-hand support button, which
 * opens the support URL and closes the screen. The left button is only relabeled, so its click
 * still goes through the parent's result handling.
 */
package com.jalnovia.brownie.ui.troubleshoot;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.util.UiUtils;

public class AlertInformationActivity extends TroubleShootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the parent inflates the layout and assigns header, body and both
        // buttons, which would still be null here otherwise.
        super.onCreate(savedInstanceState);
        header.setText(R.string.notification_action_help);
        // Hidden by default; only the locked-device branch below makes it visible again.
        rightButton.setVisibility(View.GONE);
        Bundle bundle = getIntent().getExtras();
        String errorCode;
        String errorValue = "";
        // A missing code leaves errorCode null, and the comparisons below put the literal first,
        // so null matches no branch and falls through to the device discovery error text.
        if (bundle.containsKey("alertCode")) {
            errorCode = bundle.getString("alertCode");
        } else {
            errorCode = null;
        }
        if (bundle.containsKey("alertName")) {
            errorValue = bundle.getString("alertName");
        }
        if ("nodev".equals(errorCode) || "nocon".equals(errorCode) || "camera_nocon".equals(errorCode)) {
            body.setText(R.string.notification_noconn_msg);
        } else if ("btrst".equals(errorCode)) {
            body.setText(R.string.notification_btnreset_msg);
        } else if ("btdis".equals(errorCode) || "brdis".equals(errorCode)) {
            // errorValue stays "" when "alertName" is absent, so the locked message is then
            // formatted with an empty name.
            String msg = (("brdis".equals(errorCode)) ? (getString(R.string.notification_bridge_locked_msg, errorValue)) : (getString(R.string.notification_button_locked_msg, errorValue)));
            // The message is rendered as spanned text with a link movement method so links inside
            // it react to taps.
            body.setText(UiUtils.getSpannedText(msg));
            body.setMovementMethod(LinkMovementMethod.getInstance());
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.support);
            // Replaces the parent's listener for this button, so a support tap sets no
            // "troubleshootaction" result; it opens the support URL and finishes.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent support = new Intent(Intent.ACTION_VIEW).setData(UiUtils.getSupportUrl(getApplicationContext()));
                    startActivity(support);
                    finish();
                }
            });
        } else if ("camera_on_failed".equals(errorCode) || "camera_off_failed".equals(errorCode)) {
            body.setText(R.string.camera_on_off_failed_help);
        } else if ("camera_pm_on_failed".equals(errorCode) || "camera_pm_off_failed".equals(errorCode)) {
            body.setText(R.string.camera_pm_on_off_failed_help);
        } else if ("camera_rec_start_failed".equals(errorCode) || "camera_rec_stop_failed".equals(errorCode)) {
            body.setText(R.string.camera_rec_start_stop_failed_help);
        } else {
            body.setText(R.string.device_discovery_error);
        }

        leftButton.setText(R.string.my_devices_got_it);
    }

}
