/*
 * Shows the device info layout under a lightBlack title bar with a close icon. Closing does not go
 * through back handling: it sets RESULT_OK for the caller and then finishes.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;

public class DeviceInfoActivity extends BrownieActivity {

    protected View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The caller always receives OK from this button, since the screen reports no other
            // outcome.
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_activity);
        titleBar.setLeftResource(R.drawable.close_icon,
                onLeftResourceClick);
        titleBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.lightBlack));
    }
}
