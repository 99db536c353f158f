/*
 * Runs the change-Wi-Fi flow for a bridge. It opens on a change-Wi-Fi page. It then swaps the
 * add-network, pair-success and provision pages into one container as they are requested. Each
 * incoming BLE or bridge event goes either to a handler here or straight to the page on screen.
 * Provision success records the bridge MAC, marks later BLE disconnects as expected and starts a
 * config-change timeout. A later config-change event that finds the bridge connected cancels that
 * timeout and leaves. Every exit path goes through onNavigateToBridgeListActivity, which passes on
 * the reset outcome when the flow was opened as a reset.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import android.content.Intent;
import android.os.Bundle;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.AddNetWorkFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.BridgePairSuccessFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.ChangeWifiFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.ProvisionBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;
import com.jalnovia.brownie.util.UiUtils;

import java.util.List;

/**
 * <h1>ChangeWifiActivity</h1>
 * ChangeWifiActivity to show all the pages based on the fragment.
 */
public class ChangeWifiActivity extends PairBridgeBaseActivity {
    private static final String TAG = "ChangeWifiActivity";
    private BrownieDialog dialogs;
    /**
     * MAC taken from the launching intent; it is handed back to the settings screen only when the
     * flow was opened as a reset.
     */
    private String bridgeMacId;
    /**
     * Lowercased MAC of the BLE-paired bridge, stored on provision success and used to look up the
     * bridge's config in onAppConfigChange; it stays null until then.
     */
    private String bridgeMacAddress; //Bridge Mac Address

    /*Bridge App configuration change Timeout until receive from the bridge */
    private final Runnable appConfigChangeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reached only if no config-change report showed the bridge connected before the delay
            // ran out; onComplete then leaves with isBridgeResetSuccess still false.
            LAP.error(TAG, "onEventReceived", "E0010", "App Config Change Timeout");
            onComplete();
        }
    };
    /**
     * Raised before every disconnect this activity causes, and on provision success. While true,
     * BLE_DISCONNECTED is not reported as an error and onDestroy skips a second disconnect. It is
     * also the gate that lets onAppConfigChange act at all.
     */
    private boolean isManualBleDisconnection;
    /**
     * Latches on the first connected report so that later config-change events are ignored and
     * navigation happens only once.
     */
    private boolean isBridgeStatusConnect = false;
    /**
     * Becomes true only when a config-change report shows the bridge connected; in the reset case
     * it is passed to the settings screen.
     */
    private boolean isBridgeResetSuccess = false;
    /**
     * Read from the "bridgeRest" extra; it picks how onNavigateToBridgeListActivity builds its
     * intent and is forwarded to the first page.
     */
    private boolean resetBridge = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairbridge_and_network_acitivity);
        loadChangeWifi();
    }

    private void loadChangeWifi() {
        // With no extras, resetBridge stays false and bridgeMacId stays null, so a later exit
        // opens the settings screen with the plain intent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            resetBridge = bundle.getBoolean("bridgeRest");
            bridgeMacId = bundle.getString("bridgeMacAddress");
        }

        ChangeWifiFragment changeWifiFragment = new ChangeWifiFragment();
        Bundle changeWifiBundle = new Bundle();
        changeWifiBundle.putBoolean("bridgeRest", resetBridge);
        changeWifiFragment.setArguments(changeWifiBundle);
        // The first page goes into the container that the event dispatcher later reads; back
        // presses never pop it, because onBackPressed ends the whole flow.
        getSupportFragmentManager().beginTransaction().replace(R.id.pair_bridge_network_fragment, changeWifiFragment, "ChangeWifiFragment").addToBackStack("ChangeWifiFragment").commit();
    }

    @Override
    public void onComplete() {
        stopScanBridge();
        if (bleManager != null) {
            // The flag is raised before disconnecting so that the BLE_DISCONNECTED event this
            // causes is ignored by onBleDisconnect instead of opening the provision error page.
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }
        dismissProgressBar();
        onNavigateToBridgeListActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /* Dispatches a received event to the matching handler */
    @Override
    public void onEventReceived(short eventId, short eventStatus, Request request, Response response, Exception exception) {
            LAP.log(TAG, "OnEventReceived : ", "Event =" + eventId, "Event Status =" + eventStatus);

            // Looked up for each event, so an event reaches whichever page navigateToNext last
            // placed in the container.
            IBridgeFragment bridgeFragment = (IBridgeFragment) getSupportFragmentManager().findFragmentById(R.id.pair_bridge_network_fragment);
        switch (eventId) {
            case EventManager.BLE_BRIDGE_PROVISION:
                onBleProvision(eventId, eventStatus, exception, bridgeFragment);
                break;
            // These events need no activity-level state change, so the page on screen handles them
            // directly.
            case EventManager.BLE_SCAN_WIFI_NW:
            case EventManager.BLE_SET_WIFI_NW:
            case EventManager.BLE_WIFI_STATUS:
            case EventManager.BRIDGE_SETUP_STATUS:
            case EventManager.BRIDGE_STOP_WAC_MODE:
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            case EventManager.BLE_CONNECTED:
                onBleConnect(eventId, eventStatus, exception, bridgeFragment);
                break;
            case EventManager.BLE_DISCONNECTED:
                onBleDisconnect(eventId, eventStatus, exception, bridgeFragment);
                break;
            case EventManager.APP_CONFIG_CHANGE_COMPLETE: // app config change
                onAppConfigChange(eventId, eventStatus, exception, bridgeFragment);
                break;
            case EventManager.BRIDGE_FW_UPDATE_ERROR:
                String errorCode = "E0008";
                String errorMsg = "Firmware Update Error";
                showErrorPage(errorCode, errorMsg);
                break;
            case EventManager.BRIDGE_LOCK_ERROR:
                String errCode = "E0009";
                String errMsg = "Bridge Lock Error";
                dismissProgressBar();
                LAP.error(TAG, "onEventReceived", errCode, errMsg);
                // The name shown in the lock dialog comes from the UI model for the paired MAC; if
                // that bridge is unknown there, the generic bridges string is used instead.
                UIBridge uiBridge = UIAdapter.getInstance().getUiBridge(bleManager.getPairedBridgeMac().toLowerCase());
                String bridgeName = uiBridge != null ? uiBridge.getName() : getString(R.string.bridges);
                UiUtils.showConformDialogForBridgeLock(brownieDialog, bridgeName, getApplicationContext());
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        /*
         * Disconnect BLE connection if it was not disconnected on purpose before
         * */
        super.onDestroy();
        // Cancels the pending config-change timeout so it cannot call onComplete after the
        // activity is gone.
        timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
        // Disconnects only when no deliberate disconnect happened earlier, so disconnect is not
        // called twice.
        if (bleManager != null && !isManualBleDisconnection) {
            isManualBleDisconnection = true;
            bleManager.disconnect();
        }
        brownieProgress.dismiss();
        dismissDialog();
    }
    private void dismissDialog(){
        if(brownieDialog != null && brownieDialog.isShowing()) {
            brownieDialog.dismiss();
        }
    }
    /**
     * Navigate to Bridge List page at the time of back pressed or error case
     */
    private void onNavigateToBridgeListActivity() {
        // In the reset flow the settings screen receives the bridge MAC and whether the bridge
        // came back connected; otherwise it is opened with no extras.
        if (resetBridge) {
            startActivity(SettingMenuBridgeActivity.getStartIntent(getApplicationContext(), bridgeMacId, isBridgeResetSuccess));
        } else {
            Intent bridgeListIntent = new Intent(this, SettingMenuBridgeActivity.class);
            startActivity(bridgeListIntent);
        }
        // Finishing here means back from the settings screen does not return to this flow.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void showAddNetworkPage() {
        AddNetWorkFragment addNetWorkFragment = new AddNetWorkFragment();
        // The page gets the same BLE manager the activity holds, so it works over the existing
        // connection; the argument relabels its title for this flow.
        addNetWorkFragment.setBleManager(bleManager);
        Bundle addNetworkAppBarText = new Bundle();
        addNetworkAppBarText.putString("AddNetworkTitle", getString(R.string.change_wifi_title));
        addNetWorkFragment.setArguments(addNetworkAppBarText);
        navigateToNext(addNetWorkFragment);
    }

    @Override
    public void showBridgePairSuccessPage() {
        BridgePairSuccessFragment bridgePairSuccessFragment = new BridgePairSuccessFragment();
        Bundle bridgeSuccessfragmentBuddle = new Bundle();
        // This flag tells the success page that it is running inside the change-Wi-Fi flow.
        bridgeSuccessfragmentBuddle.putBoolean("fromChangeWifi", true);
        bridgePairSuccessFragment.setArguments(bridgeSuccessfragmentBuddle);
        bridgePairSuccessFragment.setBleManager(bleManager);
        navigateToNext(bridgePairSuccessFragment);
    }


    @Override
    public void showProvisionBridgePage() {
        ProvisionBridgeFragment provisionBridgeFragment = new ProvisionBridgeFragment();
        provisionBridgeFragment.setBleManager(bleManager);
        Bundle provisioningFragmntBundle = new Bundle();
        provisioningFragmntBundle.putString("ProvisionProgressText", getString(R.string.provision_almost_there));
        provisionBridgeFragment.setArguments(provisioningFragmntBundle);
        navigateToNext(provisionBridgeFragment);
    }

    /* Triggers when response comes from Troubleshoot screen back  */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a troubleshoot result, the right action restarts this activity after a deliberate
        // disconnect, while left and back return to settings; any other action leaves the user
        // here.
        if (requestCode == AppConstant.LAUNCH_BRIDGE_ERROR && resultCode == RESULT_OK) {
            int action = data.getIntExtra("troubleshootaction", 0);
            if (action == AppConstant.TROUBLE_SHOOT_ACTION_RIGHT) {
                // The restart intent carries only bridgeposition, so the new instance starts with
                // resetBridge false and no bridge MAC.
                Intent horizontalIntent = new Intent(this, ChangeWifiActivity.class);
                horizontalIntent.putExtra("bridgeposition", bridgePosition);
                isManualBleDisconnection = true;
                bleManager.disconnect();
                startActivity(horizontalIntent);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (action == AppConstant.TROUBLE_SHOOT_ACTION_LEFT) {
                onNavigateToBridgeListActivity();
            } else if(action == AppConstant.TROUBLE_SHOOT_ACTION_BACK){
                onNavigateToBridgeListActivity();
            }
        } else if (requestCode == AppConstant.LAUNCH_FW_UPDATE_ERROR && resultCode == RESULT_OK) {
            // After a firmware-update error, right or back returns to settings; left does nothing
            // here.
            int action = data.getIntExtra("troubleshootaction", 0);
            if(action == AppConstant.TROUBLE_SHOOT_ACTION_RIGHT || action == AppConstant.TROUBLE_SHOOT_ACTION_BACK){
                onNavigateToBridgeListActivity();
            }
        }
    }


    @Override
    public void dismissProgressBar() {
        if(brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }

    /**
     * Success moves on to the pair-success page. Error and timeout are both treated as a lost
     * connection and open the provision error page for BLE_DISCONNECTED.
     */
    private void onBleConnect(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "OnEventReceived : ", "Event =" + eventId, "Ble Connection Successful");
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
                LAP.error(TAG, "onEventReceived", "E0001", "Ble Disconnection");
                break;
            default:
                LAP.error(TAG, "onBleConnect", "E0027", "Invalid Switch Case");
                break;
        }
    }

    /**
     * Timeout shows the timeout error before informing the page; error only informs the page.
     */
    private void onBleProvision(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                // This lowercased form is the key that onAppConfigChange later passes to the
                // config manager.
                bridgeMacAddress = bleManager.getPairedBridgeMac().toLowerCase();
                // Raised before the timeout is posted, so a BLE drop after provisioning is not
                // reported as a failure and onAppConfigChange starts acting on reports.
                isManualBleDisconnection = true;
                //Wait for the bridge to report its new configuration
                timeoutHandler.postDelayed(appConfigChangeTimeoutRunnable, AppConstant.APP_CONFIG_CHANGE_TIMEOUT);
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            case EventManager.EVENT_ERROR:
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            case EventManager.EVENT_TIMEOUT:
                showTimeoutError(eventId, eventStatus);
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                break;
            default:
                LAP.error(TAG, "onBleProvision", "E0027", "Invalid Switch Case");
                break;
        }
    }


    private void onBleDisconnect(short eventId, short eventStatus, Exception exception, IBridgeFragment bridgeFragment) {
        // The progress bar is dismissed on every disconnect, but failure is reported only for
        // disconnects this activity did not cause.
        dismissProgressBar();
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
        // The 45 s timeout is removed only once a report shows the bridge connected or updating
        // firmware.
        // Acts only after a successful provision and only until the first report of a connected
        // bridge.
        if (isManualBleDisconnection && !isBridgeStatusConnect) {
            Bridge bridge = ApplicationManager.getInstance().getConfigManager().getBridge(bridgeMacAddress);
            if (bridge != null) {
                // A connected bridge ends the flow. The reset-success flag is set before
                // navigating so the settings screen receives true, and both timeouts are cleared
                // so neither fires afterwards.
                if (bridge.getStatus().getConnected() == 1) {
                    isBridgeResetSuccess = true;
                    bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                    isBridgeStatusConnect = true;
                    onNavigateToBridgeListActivity();
                    timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
                    timeoutHandler.removeCallbacks(firmwareTimeout);
                }
                else if (bridge.getStatus().getFwUpdating() == 1) {
                    // Each firmware-updating report cancels the config-change timeout and restarts
                    // the firmware timeout from zero, then waits for a connected report.
                    timeoutHandler.removeCallbacks(appConfigChangeTimeoutRunnable);
                    timeoutHandler.removeCallbacks(firmwareTimeout);
                    timeoutHandler.postDelayed(firmwareTimeout, AppConstant.FW_UPDATE_TIME_OUT);
                bridgeFragment.onEventReceived(eventId, eventStatus, exception);
                }
            } else {
                // With no config entry yet for this MAC, nothing changes and the config-change
                // timeout keeps running.
                LAP.log(TAG, "onAppConfigChange", "Get Bridge Become empty");
            }
        }
    }

    /**
     * Both arguments go only to the log; the page shown is always the firmware-update error page.
     */
    private void showErrorPage(String errorCode, String errorMsg) {
        dismissProgressBar();
        LAP.error(TAG, "onEventReceived", "ErrorCode =" + errorCode, "Error Message =" + errorMsg);
        showProvisionError(EventManager.BRIDGE_FW_UPDATE_ERROR);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms, boolean isPermanentlyDenied) {
        if (isPermanentlyDenied) {
            // On permanent denial, a dialog is built whose callback id 1 dismisses it and leaves
            // the flow; a non-permanent denial leaves at once.
            if(!(dialogs = new BrownieDialog(this, new IDialogCallBack() {
                @Override
                public void triggerAction(int eventId) {
                    if (eventId == 1) {
                        dialogs.dismiss();
                        onNavigateToBridgeListActivity();
                    }
                }
            })).isShowing()){
                dialogs.setHeader(getString(R.string.string_hmm)).setBody(getString(R.string.location_permission_settings)).setRightAction(R.string.ok);
                dialogs.show();
            }
        } else {
            onNavigateToBridgeListActivity();
        }
    }

    @Override
    public void onLocationNotEnabled() {
        onNavigateToBridgeListActivity();
    }

    @Override
    public void onBLENotEnabled() {
        onNavigateToBridgeListActivity();
    }


    @Override
    public void onBackPressed() {
        // Back ends the whole flow through onComplete instead of stepping back through pages.
        onComplete();
    }
}
