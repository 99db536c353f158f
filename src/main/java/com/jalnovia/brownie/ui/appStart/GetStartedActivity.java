/*
 * Shows the get-started layout with the base activity's title bar turned off; the flag is set
 * before super.onCreate runs.
 */
package com.jalnovia.brownie.ui.appStart;

import android.os.Bundle;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;

public class GetStartedActivity extends BrownieActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_started_activity);
    }
}
