/*
 * Shows the final bridge-pairing screen, whose only way forward is a continue button leading to
 * Pop switch discovery. Back presses are ignored, and the continue button finishes this screen
 * once the next one starts.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchDiscoveryActivity;

public class BridgeSetupCompletedActivity extends BrownieActivity {

    public static Intent getStartActivityIntent(Context context) {
        Intent intent = new Intent(context, BridgeSetupCompletedActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of this screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs.
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_bridge_completed_activity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Init all views in this activity.
     */
    private void initViews() {
        // Assigns the layout's title bar to the inherited titleBar field.
        titleBar = findViewById(R.id.par_bridge_completed_title_bar);
        titleBar.setTitleColor(ContextCompat.getColor(this, R.color.black));
        Button button = findViewById(R.id.pair_completed_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPopDiscoveryActivity();
            }
        });
    }

    private void startPopDiscoveryActivity() {
        Intent intent = new Intent(BridgeSetupCompletedActivity.this, PopSwitchDiscoveryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, and the call after start and
        // finish sets the slide-left transition.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The body does not call super, so a back press leaves the activity open.
     */
    @Override
    public void onBackPressed() {
        //back button disabled for this page.
    }
}
