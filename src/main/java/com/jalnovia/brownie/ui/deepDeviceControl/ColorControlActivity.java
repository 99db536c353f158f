/*
 * Hosts a color control fragment under a title bar that has close and checkmark icons. On create
 * it either sends the user to the splash screen when the app must restart, or inflates its layout,
 * reads an Instruction from the launching intent and attaches the fragment. Both title bar icons
 * close the screen through the back action.
 */
package com.jalnovia.brownie.ui.deepDeviceControl;

import android.os.Bundle;
import android.view.View;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.data.model.Instruction;
import com.jalnovia.brownie.ui.deepDeviceControl.fragment.ColorControlFragment;

public class ColorControlActivity extends BrownieActivity {
    private Instruction instructions;
    private ColorControlFragment colorControlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        showTitleBar = true;
        super.onCreate(savedInstanceState);

        if (needAppRestart()) {
            // app must restart: go to splash and finish
            // we dont have to set content if needAppRestart() is true
            startSplashActivity();
            finish();
            return;
        }
        // The title bar calls below come after the content is set, and only on the path where no
        // restart is needed.
        setContentView(R.layout.color_control_activity);

        titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
        titleBar.setRightResource(R.drawable.checkmark_icon, onRightResourceClick);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The Instruction is stored under the extras key "gatewayIds" and must be Serializable
            // for this cast to succeed.
            instructions = (Instruction) extras.getSerializable("gatewayIds");
        }
        // After a configuration change the fragment manager restores the fragment into its
        // container, so a new one is added only when none is found; this keeps the container from
        // holding two copies.
        colorControlFragment = (ColorControlFragment) getSupportFragmentManager()
                .findFragmentById(R.id.color_control_fragment);
        if (colorControlFragment == null) {
            colorControlFragment = new ColorControlFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.color_control_fragment, colorControlFragment, null).commit();
        }
    }

    private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener onRightResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

}
