/*
 * Runs pairing of an additional bridge. It shows a pair-bridge page and, when launched with
 * startbridgepairing, enables BLE right after creation. It then swaps in the pair-success and
 * provision pages on request and routes each BLE or bridge event to a handler or to the page on
 * screen. Provision success records the paired MAC, marks later disconnects as expected and starts
 * a config-change timeout. A config-change event showing the bridge connected cancels that timeout
 * and finishes through onComplete. The exits in onComplete, the troubleshoot restart and
 * onBackPressed raise the manual flag before disconnecting BLE, then either return to the bridge
 * settings screen or restart this activity.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import android.content.Intent;
import android.os.Bundle;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.BridgePairSuccessFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.PairBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.ProvisionBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;
import com.jalnovia.brownie.util.UiUtils;

public class MultiBridgeActivity extends PairBridgeBaseActivity {

    private static final String TAG = "MultiBridgeActivity";
    /*Bridge App configuration change Timeout until receive from the bridge */
    private final Runnable appConfigChangeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reached only when no connected report arrives in time; it ends the flow the same way
            // a successful finish does, through onComplete.
            LAP.error(TAG, "onEventReceived", "E0010", "App Config Change Timeout");
            onComplete();
        }
    };
    /**
     * Lowercased paired MAC stored on provision success; onAppConfigChange looks the bridge up by
     * it.
     */
    private String bridgeMacAddress;
    /**
     * Raised before each disconnect this activity causes, and on provision success. It silences
     * BLE_DISCONNECTED errors, lets onAppConfigChange act, and stops onDestroy from disconnecting
     * twice.
     */
    private boolean isManualBleDisconnection;
    /**
     * Latches on the first connected report so repeated config-change events are dropped.
     */
    private boolean isBridgeStatusConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairbridge_and_network_acitivity);
        PairBridgeFragment pairBridgeFragment = new PairBridgeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromMultiBridge", true);
        pairBridgeFragment.setArguments(bundle);
        // The first page is added without a back-stack entry; later pages arrive through
        // navigateToNext.
        getSupportFragmentManager().beginTransaction().add(R.id.pair_bridge_network_fragment, pairBridgeFragment, null).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
            Bundle bundle = getIntent().getExtras();
            if(bundle!=null) {
                // Read after onCreate has committed the first page; the troubleshoot restart in
                // onActivityResult sets this extra so pairing starts straight away.
                boolean isStartBridgePairing = bundle.getBoolean("startbridgepairing", false);
                if (isStartBridgePairing) {
                    enableBLE();
                }
            }
    }



    /* Dispatches a received event to the matching handler */
    @Override
    public void onEventReceived(short eventId, short eventStatus, Request request, Response response, Exception exception) {

            LAP.log(TAG, "OnEventReceived : ", "Event =" + eventId, "Event Status =" + eventStatus);

            // Looked up for each event, so an event reaches whichever page currently fills the
            // container.
            IBridgeFragment bridgeFragment = (IBridgeFragment) getSupportFragmentManager().findFragmentById(R.id.pair_bridge_network_fragment);

        switch (eventId) {
            case EventManager.BLE_CONNECTED:
                onBleConnect(eventId, eventStatus, exception, bridgeFragment);
                break;
            case EventManager.BLE_BRIDGE_PROVISION:
                onBleProvision(eventId, eventStatus, exception, bridgeFragment);
                    break;
            case EventManager.BLE_DISCONNECTED:
                onBleDisConnect(eventId, eventStatus, exception, bridgeFragment);
                    break;
            case EventManager.APP_CONFIG_CHANGE_COMPLETE: // app config change
                onAppConfigChange(eventId, eventStatus, exception, bridgeFragment);
                    break;
            case EventManager.BLE_SCAN_WIFI_NW:
            case EventManager.BLE_SET_WIFI_NW:
            case EventManager.BLE_WIFI_STATUS:
            case EventManager.BRIDGE_SETUP_STATUS:
            case EventManager.BRIDGE_STOP_WAC_MODE:
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                    break;
            case EventManager.BRIDGE_FW_UPDATE_ERROR:{
                    String errorCode = "E0008";
                    String errorMsg = "Firmware Update Error";
                    // The codes only reach the log; the user always sees the firmware-update error
                    // page.
                    showErrorPage(errorCode, errorMsg);
                }
                break;
            case EventManager.BRIDGE_LOCK_ERROR:
                {
                    String errCode = "E0009";
                    String errMsg = "Bridge Lock Error";
                    dismissProgressBar();
                    LAP.error(TAG, "onEventReceived", errCode, errMsg);
                    // The lock dialog names the bridge from the UI model for the paired MAC,
                    // falling back to the generic bridges string when it is unknown there.
                    UIBridge uiBridge = UIAdapter.getInstance().getUiBridge(bleManager.getPairedBridgeMac().toLowerCase());
                    String bridgeName = uiBridge != null ? uiBridge.getName() : getString(R.string.bridges);
                    UiUtils.showConformDialogForBridgeLock(brownieDialog, bridgeName, getApplicationContext());
                }
                break;
        }


    }

    private void onBleDisConnect(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        // Reports failure only for disconnects this activity did not cause; expected ones are
        // ignored entirely, and the progress bar is left as is.
        if (!isManualBleDisconnection) {
            if(bridgeFragment != null) {
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
            }
            stopScanBridge();
            showProvisionError(EventManager.BLE_DISCONNECTED);
            LAP.error(TAG, "onEventReceived", "E0001", "Ble Disconnection");
        }
    }

    private void onAppConfigChange(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        // The 45 s timeout is removed only once the bridge reports connected or a firmware update.
        // Acts only after a successful provision and only until the first report of a connected
        // bridge.
        if (isManualBleDisconnection && !isBridgeStatusConnect) {
            Bridge bridge = ApplicationManager.getInstance().getConfigManager().getBridge(bridgeMacAddress);
            if (bridge != null) {
                if (bridge.getStatus().getConnected() == 1) {
                    // The latch is set before the timeouts are cleared. onNextClickListener then
                    // runs onComplete, which disconnects BLE with the flag raised and opens
                    // settings.
                    bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                    isBridgeStatusConnect = true;
                    timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
                    timeoutHandler.removeCallbacks(firmwareTimeout);
                    onNextClickListener();
                }
                else if (bridge.getStatus().getFwUpdating() == 1) {
                    // Each firmware-updating report drops the config-change timeout and restarts
                    // the firmware timeout, so waiting continues until a connected report arrives.
                    timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
                    timeoutHandler.removeCallbacks(firmwareTimeout);
                    timeoutHandler.postDelayed(firmwareTimeout, AppConstant.FW_UPDATE_TIME_OUT);
                    bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                }
            } else {
                // Without a config entry for this MAC nothing changes, and the config-change
                // timeout still runs.
                LAP.log(TAG, "onAppConfigChange", "Get Bridge Become empty");
            }
        }
    }

    private void onBleProvision(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "onBleProvision", "Ble Mac Address", bleManager.getPairedBridgeMac());
                bridgeMacAddress = bleManager.getPairedBridgeMac().toLowerCase();
                // Raised before posting the timeout, so a BLE drop after provisioning is not shown
                // as an error and config-change reports are processed from now on.
                isManualBleDisconnection = true;
                //Wait for the bridge to report its new configuration
                timeoutHandler.postDelayed(appConfigChangeTimeoutRunnable,AppConstant.APP_CONFIG_CHANGE_TIMEOUT);
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            case EventManager.EVENT_ERROR:
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            case EventManager.EVENT_TIMEOUT:
                // Timeout shows the timeout error and then informs the page; error only informs
                // the page.
                showTimeoutError(eventId, eventStatus);
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            default:
                LAP.error(TAG, "onBleProvision", "E0027", "Invalid Switch Case");
                break;
        }
    }

    /**
     * Success opens the pair-success page. Error and timeout both close the progress, inform any
     * page, stop scanning and show the provision error for BLE_DISCONNECTED.
     */
    private void onBleConnect(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "onBleConnect : ", "Event = " + eventId, "Ble Connection Successful");
                stopScanBridge();
                showBridgePairSuccessPage();
                dismissProgressBar();
                break;
            case EventManager.EVENT_ERROR:
            case EventManager.EVENT_TIMEOUT:
                dismissProgressBar();
                if(bridgeFragment != null) {
                    bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                }
                stopScanBridge();
                showProvisionError(EventManager.BLE_DISCONNECTED);
                LAP.error(TAG, "onBleConnect", "E0001", "Ble Disconnection");
                break;
            default:
                LAP.error(TAG, "onBleConnect", "E0027", "Invalid Switch Case");
                break;
        }
    }

    private void showErrorPage(String errorCode, String errorMsg) {
        dismissProgressBar();
        LAP.error(TAG, "onEventReceived", "ErrorCode = " + errorCode, "Error Message = " + errorMsg);
        showProvisionError(EventManager.BRIDGE_FW_UPDATE_ERROR);
    }

    @Override
    public void onComplete() {
        if (bleManager != null) {
            // The flag is raised before disconnecting so the resulting BLE_DISCONNECTED is ignored
            // rather than shown as a failure.
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }
        dismissProgressBar();
        startActivity(new Intent(this, SettingMenuBridgeActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void showBridgePairSuccessPage() {
        BridgePairSuccessFragment pairingSuccess = new BridgePairSuccessFragment();
        pairingSuccess.setBleManager(bleManager);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromMultiBridge", true);
        pairingSuccess.setArguments(bundle);
        navigateToNext(pairingSuccess);
    }

    @Override
    public void onNextClickListener() {
        // A next click on a page and a connected config-change report both end the flow the same
        // way.
        onComplete();
    }

    @Override
    public void showProvisionBridgePage() {
        ProvisionBridgeFragment provisionBridgeFragment = new ProvisionBridgeFragment();
        provisionBridgeFragment.setBleManager(bleManager);
        Bundle bundle = new Bundle();
        bundle.putString("ProvisionProgressText", getString(R.string.provision_almost_there));
        provisionBridgeFragment.setArguments(bundle);
        navigateToNext(provisionBridgeFragment);
    }

    @Override
    protected void onResume() {
        LAP.log(TAG,"Multi Bridge","onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LAP.log(TAG,"Multi Bridge","onDestroy");
        // Cancels the config-change timeout so it cannot call onComplete on a destroyed activity;
        // a disconnect is made only if none was deliberate earlier.
        timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
        if (bleManager != null && !isManualBleDisconnection) {
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Right or back restarts this activity with startbridgepairing so BLE is enabled again.
        // The old connection is disconnected with the flag raised so it reports no error. Left
        // leaves to settings.
        if (requestCode == AppConstant.LAUNCH_BRIDGE_ERROR && resultCode == RESULT_OK) {
            int action = data.getIntExtra("troubleshootaction", 0);
            if (action == AppConstant.TROUBLE_SHOOT_ACTION_RIGHT || action == AppConstant.TROUBLE_SHOOT_ACTION_BACK) {
                Intent verticalIntent = new Intent(MultiBridgeActivity.this, MultiBridgeActivity.class);
                verticalIntent.putExtra("startbridgepairing", true);
                startActivity(verticalIntent);
                finish();
                isManualBleDisconnection = true;
                bleManager.disconnect();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (action == AppConstant.TROUBLE_SHOOT_ACTION_LEFT) {
                onComplete();
            }
        } else if (requestCode == AppConstant.LAUNCH_FW_UPDATE_ERROR && resultCode == RESULT_OK) {
            int action = data.getIntExtra("troubleshootaction", 0);
            // After a firmware-update error, right or back leaves to settings; left keeps the user
            // here.
            if (action == AppConstant.TROUBLE_SHOOT_ACTION_RIGHT || action == AppConstant.TROUBLE_SHOOT_ACTION_BACK) {
                onComplete();
            }
        }
    }

    @Override
    public void dismissProgressBar() {
        if(brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
        // Also closes the shared dialog; in the bridge-lock case this runs before that same dialog
        // is shown again.
        dismissDialog();
    }

    private void dismissDialog() {
        if (brownieDialog != null && brownieDialog.isShowing()) {
            brownieDialog.dismiss();
        }
    }

    @Override
    public void onBridgeLock() {
        // A bridge lock ends the flow through the normal exit.
        onComplete();
    }

    @Override
    public void onBackPressed() {
        // Same exit as onComplete, except the progress bar and dialog are not dismissed.
        if (bleManager != null) {
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }
        startActivity(new Intent(this, SettingMenuBridgeActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }


}
