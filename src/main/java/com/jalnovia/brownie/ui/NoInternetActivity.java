/*
 * Shows a dialog-styled screen telling the user there is no Internet, with one button that opens
 * the system settings. While resumed it listens to the Session for connectivity changes, and it
 * closes itself once a connection exists, whether found at resume or reported later.
 */
package com.jalnovia.brownie.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.IInternetChangeListener;
import com.jalnovia.brownie.common.Session;

import logi.BrownieButton;
import logi.BrownieTextView;

/**
 * Launches when there is no Internet
 */

public class NoInternetActivity extends FragmentActivity implements IInternetChangeListener,
        View.OnClickListener {

    private BrownieTextView brownieDialogTitle;
    private BrownieTextView brownieDialogBody;
    private BrownieButton brownieLeftButton;
    private BrownieButton brownieRightButton;
    protected Session mSession = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Make sure your activity is not cancelable by tapping outside, because you want your
        // user to click on the button.
        setFinishOnTouchOutside(false);
        mSession = (Session) getApplication();
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.brownie_dialog);
        brownieDialogTitle = findViewById(R.id.brownie_dialog_title);
        brownieDialogBody = findViewById(R.id.brownie_dialog_body);
        brownieLeftButton = findViewById(R.id.brownie_dialog_left_button);
        brownieRightButton = findViewById(R.id.brownie_dialog_right_button);
        // Only the right button is shown, and it acts as the Connect action.
        brownieLeftButton.setVisibility(View.GONE);
        brownieRightButton.setVisibility(View.VISIBLE);
        brownieRightButton.setText(R.string.connect);
        brownieRightButton.setOnClickListener(this);
        brownieDialogBody.setVisibility(View.VISIBLE);
        brownieDialogBody.setText(R.string.no_internet_msg);
        brownieDialogTitle.setVisibility(View.VISIBLE);
        brownieDialogTitle.setText(R.string.string_hmm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregistration in onPause, so change callbacks arrive only
        // while this screen is in the foreground.
        mSession.registerConnectivityStateChange(this);
        // Covers a connection that came back while the screen was paused and no callbacks were
        // delivered.
        if (mSession.getNetworkReceiver().isConnected())
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSession.unregisterConnectivityStateChange(this);
    }

    @Override
    public void onNetWorkChanged(boolean isConnected) {
        if (isConnected)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Opens the general system settings screen and closes this one.
        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        finish();
    }

    /**
     * Left empty, so Back cannot dismiss the screen.
     */
    @Override
    public void onBackPressed() {
    }
}
