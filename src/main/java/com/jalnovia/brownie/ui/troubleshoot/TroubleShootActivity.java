/*
 * Base troubleshooting screen that inflates a header, a body and two buttons and tells the caller
 * how the user left it. Subclasses call onCreate first and then fill the protected views. Each
 * button click or back press puts a "troubleshootaction" extra into the launching intent, returns
 * it with RESULT_OK and finishes.
 */
package com.jalnovia.brownie.ui.troubleshoot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieActivity;

import logi.BrownieButton;
import logi.BrownieTextView;

public class TroubleShootActivity extends BrownieActivity implements View.OnClickListener {

    /**
     * Views are assigned in onCreate and stay null until super.onCreate has run.
     */
    protected RelativeLayout troubleShootRootLayout;
    protected BrownieTextView body;
    protected BrownieTextView header;
    protected BrownieButton leftButton, rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troubleshoot);
        troubleShootRootLayout = findViewById(R.id.trouble_shoot_root_layout);
        body = findViewById(R.id.error_body);
        header = findViewById(R.id.error_header);
        leftButton = findViewById(R.id.left_button);
        rightButton = findViewById(R.id.right_button);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The launching intent is reused as the result, so the caller gets its own extras back
        // plus the chosen action.
        Intent result = getIntent();
        // A click from any other view adds no action extra but still returns RESULT_OK.
        if (v.getId() == R.id.left_button) {
            result.putExtra("troubleshootaction", AppConstant.TROUBLE_SHOOT_ACTION_LEFT);
        } else if (v.getId() == R.id.right_button) {
            result.putExtra("troubleshootaction", AppConstant.TROUBLE_SHOOT_ACTION_RIGHT);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is reported as its own action with RESULT_OK instead of as a canceled result.
        Intent result = getIntent();
        result.putExtra("troubleshootaction", AppConstant.TROUBLE_SHOOT_ACTION_BACK);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
