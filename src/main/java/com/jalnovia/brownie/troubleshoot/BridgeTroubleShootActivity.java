/*
 * Walks the user through checking one bridge on three pages held as children of a single
 * ViewFlipper: instructions, a checking page and a failure page. Starting a check records the
 * bridge's last-seen time, posts a 15-second timeout and asks the config manager to ping the
 * bridge. A config-change-complete event with a changed last-seen time ends the flow as a success
 * on the bridge settings screen. The timeout runnable and the showBridgeConnection counter allow
 * one retry: the first timeout returns to the instructions and the second shows the failure page,
 * which offers a Wi-Fi reset or a cancel.
 */
package com.jalnovia.brownie.troubleshoot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ViewFlipper;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.ChangeWifiActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;

import logi.BrownieButton;
import logi.BrownieTextView;

public class BridgeTroubleShootActivity extends BrownieActivity implements View.OnClickListener {

    private String bridgeId;
    private String alertId;
    private ViewFlipper mviewflipper;
    /**
     * Created during construction with no looper argument, so it binds to the constructing
     * thread's looper and the timeout runs on that thread, here the UI thread.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Stays null until the first check starts; onEventReceived relies on that to ignore config
     * events that arrive before any ping.
     */
    private Runnable onTimeout;
    /**
     * These values are passed straight to setDisplayedChild, so they must match the order of the
     * flipper's children in the layout.
     */
    private static final byte BRIDGE_CHECK_INST_VIEW = 0;
    private static final byte BRIDGE_CHECK_VIEW = 1;
    private static final byte BRIDGE_CHECK_FAIL = 2;
    /**
     * Snapshot taken just before each ping; a later event counts as success only if the bridge's
     * last-seen value differs from it.
     */
    private long lastSeenTime;
    private BrownieTextView progressMsg;
    /**
     * Number of timeouts seen so far. It is never reset, so after one timeout every later check
     * ends on the failure page if it times out.
     */
    private int showBridgeConnection = 0;

    /**
     * Builds and returns an intent with specific configurations for the BridgeTroubleShoot activity.
     *
     * @param context   The context to start this activity.
     * @param bridgeMAC The Mac address of the bridge that needs to be checked.
     * @return The newly built intent.
     */
    public static Intent getStartIntent(Context context, String bridgeMAC) {
        Intent intent = new Intent(context, BridgeTroubleShootActivity.class);
        // With SINGLE_TOP, an intent aimed at an instance already at the top of the stack reuses
        // that instance instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // onCreate reads this key. No "alertID" extra is added here, so alertId is null unless
        // another caller supplies it.
        intent.putExtra("bridgeMacAddress", bridgeMAC);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        this.showTitleBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bridge_error_flow);

        final Bundle intentExtras = getIntent().getExtras();
        // Fails at once without extras; every later step looks the bridge up by bridgeId.
        if (intentExtras == null)
            throw new RuntimeException("Additional information about the bridge MACAddress not passed");
        bridgeId = intentExtras.getString("bridgeMacAddress");
        alertId = intentExtras.getString("alertID");
        mviewflipper = findViewById(R.id.bridgeTroubleShootVF);
        setView(BRIDGE_CHECK_INST_VIEW);
    }

    private void setView(int viewPos) {
        LAP.log("BridgeTroubleShootActivity", "setView", bridgeId);
        // The lookup result is used directly, so bridgeId must name a bridge UIAdapter knows. The
        // name is read again on every page change.
        String bridgeName = UIAdapter.getInstance().getUiBridge(bridgeId).getName().toUpperCase();
        switch (viewPos) {
            case BRIDGE_CHECK_INST_VIEW:
                BrownieButton checkBridge = findViewById(R.id.check_bridge_btn);
                BrownieTextView tv = findViewById(R.id.body);
                tv.setText(getResources().getString(R.string.bridge_trouble_shoot, bridgeName));
                checkBridge.setOnClickListener(this);
                break;
            case BRIDGE_CHECK_VIEW:
                progressMsg = findViewById(R.id.brownie_progress_text);
                progressMsg.setVisibility(View.VISIBLE);
                // The first attempt shows awesome_msg and a retry shows provision_almost_there.
                progressMsg.setText(showBridgeConnection > 0 ? R.string.provision_almost_there : R.string.awesome_msg);
                // On the first timeout return to the instruction view, on the second show the failure view
                onTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // Trace: the first check times out after 15 s, the counter goes from 0 to
                        // 1 and the instructions reappear. The user taps check again, and if that
                        // also times out this branch shows the failure page.
                        if (showBridgeConnection > 0)
                            setView(BRIDGE_CHECK_FAIL);
                        else {
                            showBridgeConnection++;
                            setView(BRIDGE_CHECK_INST_VIEW);
                        }
                    }
                };
                // Must run after onTimeout is assigned, because resetTimeout posts that runnable.
                requestForBridgePing();
                break;
            case BRIDGE_CHECK_FAIL:
                tv = findViewById(R.id.failure_body);
                tv.setText(getResources().getString(R.string.bridge_trouble_failure, bridgeName));
                BrownieButton resetBridge = findViewById(R.id.reset_btn);
                resetBridge.setOnClickListener(this);
                BrownieButton cancelBridge = findViewById(R.id.cancel_btn);
                cancelBridge.setOnClickListener(this);
                break;
        }

        // Set on every call, so each switch slides in from the right, including the return to the
        // instructions.
        mviewflipper.setInAnimation(this, R.anim.slide_in_right);
        mviewflipper.setOutAnimation(this, R.anim.slide_out_left);
        mviewflipper.setDisplayedChild(viewPos);
    }

    private void requestForBridgePing() {
        // Read before the ping so that a status update triggered by the ping shows up as a
        // different last-seen value.
        lastSeenTime = UIAdapter.getInstance().getUiBridge(bridgeId).getStatus().getLastSeen();
        // resetTimeout clears any pending copy of the runnable first, so repeated checks never
        // leave two timers queued.
        resetTimeout(15000L);
        ApplicationManager.getInstance().getConfigManager().ping(bridgeId);
        if (alertId != null) {
            // For alertId "a1" this builds {"alerts" :{"a1" :{"read" : 1}}}, which marks that
            // alert as read.
            String body = String.format("{\"alerts\" :{\"%s\" :{\"read\" : 1}}}", alertId);
            ApplicationManager.getInstance().getAlertsManager().updateAlertSettings(body);
        }
    }

    private void resetTimeout(long timeout) {
        timeoutHandler.removeCallbacks(onTimeout);
        timeoutHandler.postDelayed(onTimeout,
                timeout);
    }

    @Override
    public void onEventReceived(short eventId, short eventStatus, Request request, Response
            response, Exception exception) {
        super.onEventReceived(eventId, eventStatus, request, response, exception);
        // A 6001 event counts as success only once a check has started and only if the bridge's
        // last-seen time moved. The pending
        // timeout is cancelled so it cannot flip views after this activity finishes.
        if (eventId == EventManager.APP_CONFIG_CHANGE_COMPLETE && onTimeout != null) {
            long newLastSeenTime = UIAdapter.getInstance().getUiBridge(bridgeId).getStatus().getLastSeen();
            if (lastSeenTime != newLastSeenTime) {
                timeoutHandler.removeCallbacks(onTimeout);
                launchBridgeListActivity(true);
            }
        }
    }

    /**
     * Finishes this screen first, then opens bridge settings, passing isSuccess through.
     */
    private void launchBridgeListActivity(final boolean isSuccess) {
        finish();
        startActivity(SettingMenuBridgeActivity.getStartIntent(getApplicationContext(), bridgeId, isSuccess));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_bridge_btn:
                setView(BRIDGE_CHECK_VIEW);
                break;
            case R.id.reset_btn:
                finish();
                Intent intent = new Intent(this, ChangeWifiActivity.class);
                // Passes a reset flag and the bridge MAC. CLEAR_TOP removes any activities above
                // an existing ChangeWifiActivity in the task.
                intent.putExtra("bridgeRest", true);
                intent.putExtra("bridgeMacAddress", bridgeId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.cancel_btn:
                launchBridgeListActivity(false);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so it cannot call setView after the activity is destroyed.
        timeoutHandler.removeCallbacks(onTimeout);
        super.onDestroy();
    }

    /**
     * Left empty, so Back does nothing. The user leaves only through the buttons or a successful
     * check.
     */
    @Override
    public void onBackPressed() {
    }
}
