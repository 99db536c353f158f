/*
 * Hosts the bridge pairing fragment, passes BLE and bridge-setup events to it, and picks the next
 * screen once pairing ends. onCreate adds PairBridgeFragment, and onEventReceived later finds it
 * again by the same container id. When provisioning succeeds, the activity stores the bridge MAC,
 * sets isManualBleDisconnection and starts a config-change timeout. Config-change events then call
 * onAppConfigChange, which reads the bridge status from ConfigManager and opens the dashboard or
 * the setup-completed screen, or waits on a firmware timer. The isManualBleDisconnection flag is
 * shared state: it hides disconnect errors the activity caused itself, and config-change events
 * are ignored until it is set.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.PairBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.util.UiUtils;

public class PairBridgeAndNetworkActivity extends PairBridgeBaseActivity {

    private static final String TAG = "PairBridgeAndNetworkActivity";

    private String bridgeMacAddress; // MAC of the provisioned bridge, used to look it up in the config

    /**
     * Also set to true when provisioning succeeds, so config-change events are handled from then
     * on. Every disconnect this activity starts sets it first.
     */
    protected boolean isManualBleDisconnection; // Indication that, BLE was manually disconnected.

    /**
     * Fetched in onCreate and fetched again in onAppConfigChange before each bridge lookup.
     */
    private ConfigManager configManager;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Only a relaunch built in onActivityResult sets this extra, so enableBLE runs only
            // when pairing is restarted after troubleshooting.
            boolean isStartFromRoot = bundle.getBoolean("startbridgepairing");
            if (isStartFromRoot) {
                enableBLE();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so anything the base class's onCreate does with it sees
        // false.
        showTitleBar = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pairbridge_and_network_acitivity);

        PairBridgeFragment pairBridgeFragment = new PairBridgeFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.pair_bridge_network_fragment, pairBridgeFragment, null).commit();

        configManager = ApplicationManager.getInstance().getConfigManager();
    }


    @Override
    public void onComplete() {

        // The flag is set before disconnecting, so the BLE_DISCONNECTED event that follows does
        // not show a provision error.
        if (bleManager != null) {
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }

        Intent intent = new Intent(this, GetStartedActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onEventReceived(short event, short eventStatus, Request request, Response response, Exception e) {

        LAP.log(TAG, "OnEventReceived : ",
                "Event =" + event,
                "Event Status =" + eventStatus);

        // The cast result is null if no fragment is attached to the container; only some branches
        // below check for that.
        IBridgeFragment bridgeFragment = (IBridgeFragment) getSupportFragmentManager().findFragmentById(R.id.pair_bridge_network_fragment);
        switch (event) {
            case EventManager.BLE_CONNECTED:
                onBleScan(event, eventStatus, e, bridgeFragment);
                break;
            case EventManager.BLE_BRIDGE_PROVISION:
                onBleProvision(event, eventStatus, e, bridgeFragment);
                break;
            case EventManager.BLE_DISCONNECTED:

                dismissProgressBar();

                // A disconnect the activity did not start stops scanning and shows the
                // BLE_DISCONNECTED provision error.
                if (!isManualBleDisconnection) {

                    if (bridgeFragment != null) {
                        bridgeFragment.onEventReceived(event, eventStatus, e);
                    }

                    stopScanBridge();

                    showProvisionError(EventManager.BLE_DISCONNECTED);

                    LAP.error(TAG, "onEventReceived", "E0001", "Ble Disconnection");
                }

                break;
            case EventManager.BLE_SCAN_WIFI_NW:
            case EventManager.BLE_SET_WIFI_NW:
            case EventManager.BLE_WIFI_STATUS:
            case EventManager.BRIDGE_SETUP_STATUS:
            case EventManager.BRIDGE_STOP_WAC_MODE:
                bridgeFragment.onEventReceived(event, eventStatus, e);
                break;
            case EventManager.BRIDGE_FW_UPDATE_ERROR:
                dismissProgressBar();
                LAP.error(TAG, "onEventReceived", "E0008", "Firmware Update Error");
                showProvisionError(EventManager.BRIDGE_FW_UPDATE_ERROR);
                break;
            case EventManager.BRIDGE_LOCK_ERROR:
                dismissProgressBar();
                LAP.error(TAG, "onEventReceived", "E0009", "Bridge Lock Error");
                // The MAC is lowercased to match the key used when the bridge was stored; if no UI
                // bridge is found, a generic bridges label is shown instead.
                UIBridge uiBridge = UIAdapter.getInstance().getUiBridge(bleManager.getPairedBridgeMac().toLowerCase());
                String bridgeName = uiBridge != null ? uiBridge.getName() : getString(R.string.bridges);
                UiUtils.showConformDialogForBridgeLock(brownieDialog, bridgeName, getApplicationContext());
                break;
            case EventManager.APP_CONFIG_CHANGE_COMPLETE:

                // Ignored until provisioning has succeeded, so config changes during scanning
                // trigger no navigation.
                if (isManualBleDisconnection) {
                    onAppConfigChange();
                    bridgeFragment.onEventReceived(event, eventStatus, e);
                }
                break;
            case EventManager.APP_CONFIG_CHANGE_TIME_OUT:

                LAP.log(TAG, "onAppConfigChange", "Event = 6002");

                if (isManualBleDisconnection) {  //BLE Is provisioned and config change received

                    Bridge bridge = configManager.getBridge(bridgeMacAddress);
                    // If the bridge is connected, or is still updating firmware, onAppConfigChange
                    // decides what comes next. For example, connected 0 and fwUpdating 1 re-arms
                    // the firmware timer. If both are 0, or the bridge is not in the config, the
                    // dashboard opens.
                    if (bridge != null && bridge.getStatus() != null && bridge.getStatus().getConnected() == 1 || (bridge != null && bridge.getStatus() != null && bridge.getStatus().getFwUpdating() == 1)) {
                        onAppConfigChange();
                    } else {
                        navigateToDashboardActivity();
                    }

                    bridgeFragment.onEventReceived(event, eventStatus, e);
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects only if no earlier path has already done so.
        if (bleManager != null && !isManualBleDisconnection) {
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }

        dismissProgressBar();

        dismissDialog();
    }


    private void dismissDialog() {

        if (brownieDialog != null && brownieDialog.isShowing()) {
            brownieDialog.dismiss();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstant.LAUNCH_BRIDGE_ERROR) {

            if (resultCode == Activity.RESULT_OK) {

                Intent resultIntent = null;

                // Missing extra reads as 0.
                int navigatingScreen = data.getIntExtra("troubleshootaction", 0);
                if (navigatingScreen == AppConstant.TROUBLE_SHOOT_ACTION_RIGHT || navigatingScreen == AppConstant.TROUBLE_SHOOT_ACTION_BACK) { // Trouble shoot from re-start bridge

                    // Relaunches this activity with the startbridgepairing extra, so onPostCreate
                    // re-enables BLE for a new pairing attempt.
                    resultIntent = new Intent(this, PairBridgeAndNetworkActivity.class);
                    resultIntent.putExtra("startbridgepairing", true);

                } else if (navigatingScreen == AppConstant.TROUBLE_SHOOT_ACTION_LEFT) {

                    // The left action goes to the dashboard for a logged-in session and to the
                    // start screen otherwise; CLEAR_TOP reuses a dashboard already on the stack.
                    if (mSession.isLoggedIn()) {
                        resultIntent = new Intent(this, DashBoardActivity.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        resultIntent = new Intent(this, GetStartedActivity.class);
                    }
                }

                // The flag is set before the disconnect so this exit is not treated as an
                // unexpected disconnection.
                isManualBleDisconnection = true;
                bleManager.disconnect();
                startActivity(resultIntent);
                finish();

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

        // After a firmware-update error, only the right or back troubleshoot action opens the
        // dashboard; other results keep this screen.
        if (requestCode == AppConstant.LAUNCH_FW_UPDATE_ERROR) {
            if (resultCode == Activity.RESULT_OK) {
                int navigatingScreen = data.getIntExtra("troubleshootaction", 0);
                if (navigatingScreen == AppConstant.TROUBLE_SHOOT_ACTION_RIGHT || navigatingScreen == AppConstant.TROUBLE_SHOOT_ACTION_BACK) {
                    showDashboard();
                }
            }
        }
    }


    @Override
    public void dismissProgressBar() {

        if (brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }

    /**
     * This method is to handle the success & failure state for BLE scan
     */

    private void onBleScan(short event, short eventStatus, Exception e, IBridgeFragment bridgeFragment) {

        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:

                LAP.log(TAG, "onBleScan : ",
                        "Event =" + event,
                        "Ble Connection Successful");

                // A completed connection stops bridge scanning before the success page shows, so
                // no further scan results arrive.
                stopScanBridge();

                showBridgePairSuccessPage();

                dismissProgressBar();
                break;
            case EventManager.EVENT_ERROR:
            // Errors and timeouts are both forwarded to the fragment and then reported through
            // showTimeoutError with the original event and status.
            case EventManager.EVENT_TIMEOUT:

                dismissProgressBar();

                if (bridgeFragment != null) {
                    bridgeFragment.onEventReceived(event, eventStatus, e);
                }
                stopScanBridge();
                showTimeoutError(event, eventStatus);

                break;
            default:
                LAP.error(TAG, "onBleScan", "E0027", "Invalid Switch Case");
                break;
        }
    }


    /**
     * This method is to handle the success & failure state for BLE Provision
     */

    private void onBleProvision(short event, short eventStatus, Exception e, IBridgeFragment bridgeFragment) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:

                if (bleManager != null && bleManager.getPairedBridgeMac() != null) {
                    // Stored lowercase for the later configManager.getBridge lookups made on
                    // config change or timeout.
                    bridgeMacAddress = bleManager.getPairedBridgeMac().toLowerCase();
                }

                isManualBleDisconnection = true;

                // If no config change settles pairing first, appConfigChangeTimeoutRunnable fires
                // after APP_CONFIG_CHANGE_TIMEOUT. The event it sends is the one handled by the
                // APP_CONFIG_CHANGE_TIME_OUT case in onEventReceived.
                timeoutHandler.postDelayed(appConfigChangeTimeoutRunnable, AppConstant.APP_CONFIG_CHANGE_TIMEOUT);

                bridgeFragment.onEventReceived(event, eventStatus, e);

                break;
            case EventManager.EVENT_ERROR:

                // After a failed or timed-out provision, unregisterFireBase is called before the
                // fragment is told, on both paths.
                configManager.unregisterFireBase();

                bridgeFragment.onEventReceived(event, eventStatus, e);

                break;
            case EventManager.EVENT_TIMEOUT:
                showTimeoutError(event, eventStatus);
                configManager.unregisterFireBase();
                bridgeFragment.onEventReceived(event, eventStatus, e);
                break;
            default:
                LAP.error(TAG, "onBleProvision", "E0027", "Invalid Switch Case");
                break;
        }
    }


    /**
     * This method is to launch Bridge setup completion page based on some logic.
     * If this is the only bridge and no device has been set up yet, show the setup completed page, else show the dashboard page.
     */

    private void onAppConfigChange() {
        configManager = ApplicationManager.getInstance().getConfigManager();
        Bridge bridge = configManager.getBridge(bridgeMacAddress);
        if (bridge != null) {

            long maxTime = AppConstant.FW_UPDATE_TIME_OUT;  //Initial firmware update max wait is 5 mins

            // A connected bridge ends pairing, so both pending timers are cancelled to stop them
            // from navigating again later.
            if (bridge.getStatus() != null && bridge.getStatus().getConnected() == 1) {

                timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
                timeoutHandler.removeCallbacks(firmwareTimeout);

                // With more than one bridge in the config, this is not the first setup, so the
                // dashboard opens directly.
                if (configManager.getAllBridge() != null && configManager.getAllBridge().size() > 1) {

                    dismissProgressBar();

                    showDashboard();

                } else {
                    // Stays true only if every UI button is new, which also holds for an empty
                    // list. For example, buttons [new, new] lead to the setup-completed screen,
                    // while [new, not new] lead to the dashboard.
                    boolean isPrimaryDevicesAdded = true;
                    for (UIButton uiButton : UIAdapter.getInstance().getUiButtons()) {

                        if (!uiButton.isNew()) {
                            isPrimaryDevicesAdded = false;
                            break;
                        }
                    }

                    if (isPrimaryDevicesAdded) {

                        dismissProgressBar();

                        // unSubscribeChildEvent is called before leaving for the setup-completed
                        // screen.
                        ApplicationManager.getInstance().getConfigManager().unSubscribeChildEvent();

                        Intent intent = BridgeSetupCompletedActivity.getStartActivityIntent(this);
                        startActivity(intent);
                        finish();

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    } else {
                        dismissProgressBar();
                        showDashboard();
                    }
                }

            } else if (bridge.getStatus() != null && bridge.getStatus().getFwUpdating() == 1) {

                // Removing before posting keeps at most one firmwareTimeout pending, even when
                // repeated config changes report an update.
                timeoutHandler.removeCallbacks(firmwareTimeout);
                timeoutHandler.postDelayed(firmwareTimeout, maxTime);  // Running firmware update max time
            }


        } else {
            // A bridge missing from the config causes no navigation, and any timer already posted
            // stays armed.
            LAP.log(TAG, "onAppConfigChange", "Get Bridge Become empty");
        }
    }


    @Override
    public void onBridgeLock() {

        navigateToDashboardActivity();
    }


    private void navigateToDashboardActivity() {
        Intent intent = new Intent(this, DashBoardActivity.class);
        // CLEAR_TOP returns to an existing dashboard instance and drops the activities above it,
        // this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    @Override
    public void onBackPressed() {

        // Back always disconnects BLE and returns to the start screen, using the reverse slide
        // animation.
        if (bleManager != null) {
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }

        Intent intent = new Intent(this, GetStartedActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }


    /**
     * The timeout is reported as an APP_CONFIG_CHANGE_TIME_OUT event with status EVENT_COMPLETED,
     * so the decision is made in onEventReceived and not here.
     */
    private final Runnable appConfigChangeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LAP.error(TAG, "onEventReceived", "E0010", "App Config Change Timeout");

            configManager.sendEvent(EventManager.APP_CONFIG_CHANGE_TIME_OUT, EventManager.EVENT_COMPLETED);
        }
    };

}
