/*
 * Drives the screens for pairing and provisioning a bridge over Bluetooth LE, with one fragment
 * container whose pages are pushed onto the back stack. The usual path is enableBLE, then enableBT
 * for runtime permissions, then onPermissionsGranted. From there it goes to intialiseBT directly
 * or through enableLocation and onResult, then to the enable-Bluetooth request, then to
 * updatePairBridgeTest and finally scanBridge. The location-settings dialog and the
 * enable-Bluetooth dialog both report back through onActivityResult, which resumes the same chain.
 * Errors reach the shared BleMessageHandler through raiseEvent, or open error activities for a
 * result. Many interface callbacks and hooks here are empty and do nothing unless a subclass
 * overrides them.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BLEScanFilter;
import com.jalnovia.brownie.bluetooth.BleManager;
import com.jalnovia.brownie.bluetooth.BleMessageHandler;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IBaseInterface;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BleDiscovererNotInstantiatedException;
import com.jalnovia.brownie.exception.BluetoothNotInstantiatedException;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.AddNetWorkFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.BridgePairSuccessFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.PairBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment.ProvisionBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IPairBridgeAddNetwork;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.troubleshooting.BridgeFWUpdateError;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.troubleshooting.PairBridgeDisconnectError;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchDiscoveryActivity;
import com.jalnovia.brownie.util.PermissionUtils;
import com.jalnovia.brownie.util.PermissionsCallbacks;
import com.jalnovia.brownie.util.UiUtils;

import java.util.HashSet;
import java.util.List;

import logi.BrownieProgress;
import logi.BrownieToast;

/**
 * Controls all the screens related to Bridge PairingAndProvisioning
 */
public class PairBridgeBaseActivity extends BrownieActivity implements IPairBridgeAddNetwork,
        IBaseInterface, PermissionsCallbacks, LocationListener, ResultCallback<LocationSettingsResult>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "PairBridgeBaseActivity";
    /**
     * Assigned only in intialiseBT, so it is null until that has run; stopScanBridge checks for
     * null, but the show…Page methods pass it on as it is.
     */
    protected BleManager bleManager;
    protected BleMessageHandler bleMessageHandler;
    protected BrownieProgress brownieProgress;
    /**
     * Bound to the main looper, so any runnable posted here, such as firmwareTimeout, runs on the
     * UI thread.
     */
    protected Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Raises the firmware error through raiseEvent, which needs bleMessageHandler, so this should
     * only run once intialiseBT has created the handler.
     */
    protected Runnable firmwareTimeout = new Runnable() {
        @Override
        public void run() {
            LAP.error(TAG, "onEventReceived", "E0011", "Firmware Update Timeout");
            raiseEvent(EventManager.BRIDGE_FW_UPDATE_ERROR);
        }
    };
    public BrownieDialog brownieDialog;
    /**
     * Index into uiAdapter.getUiBridges(), taken from the "bridgeposition" extra.
     */
    protected int bridgePosition;
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult matches on it.
     */
    private int REQUEST_ENABLE_BT = 1000;
    /**
     * Bridge chosen from the intent extras, or null when neither extra is present; when set,
     * scanBridge narrows the scan to its address.
     */
    private UIBridge bridge;
    private UIAdapter uiAdapter = UIAdapter.getInstance();
    /**
     * Shared by the permission-denied and rationale dialogs; each of them replaces it with a new
     * instance.
     */
    private BrownieDialog dialogs;
    /**
     * Built lazily and connected once in enableLocation, then disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any read during the base class's onCreate already
        // sees false.
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        // Returning early skips reading the extras and creating the progress view and the dialog,
        // so none of them exist on this path.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }
        Bundle myBundle = getIntent().getExtras();
        if (myBundle != null) {
            // -1 is the "absent" default, so the position extra wins over the MAC extra; for
            // example, bridgeposition 2 selects the third entry of getUiBridges().
            if (myBundle.getInt("bridgeposition", -1) != -1) {
                bridgePosition = myBundle.getInt("bridgeposition");
                bridge = uiAdapter.getUiBridges().get(bridgePosition);

            } else if (myBundle.getString("bridgeMacAddress") != null) {
                String bridgeMacAddress = myBundle.getString("bridgeMacAddress");
                bridge = uiAdapter.getUiBridge(bridgeMacAddress);
            }
        }
        brownieProgress = new BrownieProgress(this);
        onDialogCallBackCreated();
    }

    private void onDialogCallBackCreated() {
        // Each option dismisses the dialog and calls the onBridgeLock hook first; option 1 then
        // opens the support URL in a browser, and option 0 adds nothing more.
        brownieDialog = new BrownieDialog(this,
                new IDialogCallBack() {
                    @Override
                    public void triggerAction(int optionlabel) {
                        brownieDialog.dismiss();
                        onBridgeLock();
                        switch (optionlabel) {
                            case 0:

                                break;
                            case 1:
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW)
                                        .setData(UiUtils.getSupportUrl(PairBridgeBaseActivity.this.getApplicationContext()));
                                startActivity(launchBrowser);
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Requests the Bluetooth and location permissions needed for scanning.
     */
    protected void enableBT() {
        // Android 12 (S) and later need the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
        // permissions besides location; older versions ask for location only. PermissionUtils
        // reports the result back through onPermissionsGranted, onPermissionsDenied or
        // showRationaleDialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionUtils.requestPermissions(this, REQUEST_CODE_ASK_PERMISSIONS,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            PermissionUtils.requestPermissions(this, REQUEST_CODE_ASK_PERMISSIONS,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Handles two request codes: REQUEST_ENABLE_BT from intialiseBT, and 210 from the
     * location-settings resolution started in onResult; the error activities' codes reach only
     * super.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // Cancelling goes to the onBLENotEnabled hook; any other result goes on to the scan.
            if (resultCode == Activity.RESULT_CANCELED) {
                BrownieToast.showDebugToast(this, "Bluetooth not enabled",
                        Toast.LENGTH_LONG);
                onBLENotEnabled();
            } else {
                updatePairBridgeTest();
            }
        } else if (requestCode == 210) {
            // Location is checked again here rather than relying on resultCode, so Bluetooth
            // starts only if the provider really is on now.
            if (isLocationEnabled()) {
                intialiseBT();
            } else {
                onLocationNotEnabled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // PermissionUtils decides the outcome and calls back into this activity as its
        // PermissionsCallbacks.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked, so a device with GPS on but network location off
        // counts as disabled.
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void intialiseBT() {
        // The manager comes from ApplicationManager, and its message handler is built only once;
        // later calls reuse both.
        if (bleManager == null) {
            bleManager = ApplicationManager.getInstance().getBleManager();
            bleMessageHandler = new BleMessageHandler(bleManager);
        }
        // When Bluetooth is off, the system dialog is shown and the flow resumes in
        // onActivityResult under REQUEST_ENABLE_BT; otherwise it moves straight to the scan.
        if (!bleManager.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            updatePairBridgeTest();
        }

    }

    /**
     * The Bluetooth state label and the progress view are updated only when the container
     * currently holds a PairBridgeFragment; the scan starts whichever page is shown.
     */
    private void updatePairBridgeTest() {
        BleManager mBleManager = bleManager;
        Fragment fragment = getSupportFragmentManager().findFragmentById(
                R.id.pair_bridge_network_fragment);
        if (fragment instanceof PairBridgeFragment) {
            ((PairBridgeFragment) getSupportFragmentManager().findFragmentById(
                    R.id.pair_bridge_network_fragment)).checkBleEnableAndChangeTextView(mBleManager
                    .isBluetoothEnabled());
            brownieProgress.show();
        }
        scanBridge();
    }

    private void scanBridge() {
        // The filter carries two device names and two service UUIDs; when a bridge was preselected
        // its id is upper-cased and set as the address, so only that device is sought.
        BLEScanFilter filter = new BLEScanFilter();
        filter.setDeviceName(new String[]{"Logi Bridge",
                "Brownie Bridge"});
        HashSet<String> deviceServiceUUIDs = new HashSet<String>();
        deviceServiceUUIDs.add("0000FE61-0000-1000-8000-00805f9b34fb");
        deviceServiceUUIDs.add("7E220005-04C0-4909-BD23-665C48550A83");
        filter.setDeviceUUID(deviceServiceUUIDs);
        if (bridge != null)
            filter.setDeviceAddress(bridge.getBridgeId().toUpperCase());
        bleManager.scanForBridge(filter);
    }

    /**
     * Each show…Page method builds a new fragment, hands it the current bleManager and pushes it
     * through navigateToNext.
     */
    public void showAddNetworkPage() {
        AddNetWorkFragment addNetworkFragment = new AddNetWorkFragment();
        addNetworkFragment.setBleManager(bleManager);
        navigateToNext(addNetworkFragment);
    }


    public void showBridgePairSuccessPage() {
        BridgePairSuccessFragment bridgePairSuccessFragment = new BridgePairSuccessFragment();
        bridgePairSuccessFragment.setBleManager(bleManager);
        navigateToNext(bridgePairSuccessFragment);
    }

    public void stopScanBridge() {
        // Stopping is skipped when there is no manager yet or Bluetooth is off; if stopping
        // throws, the failure is reported as BLE_DISCONNECTED through raiseEvent.
        BleManager bleManager = this.bleManager;
        if (bleManager != null && bleManager.isBluetoothEnabled()) {
            LAP.log(TAG, "StopScanBridge", "Stop BLE Scan");
            try {
                this.bleManager.stopScanForBridge();
            } catch (BluetoothNotInstantiatedException | BleDiscovererNotInstantiatedException e) {
                raiseEvent(EventManager.BLE_DISCONNECTED);
            }
        }
    }

    /**
     * Method to enable BLE
     */

    public void enableBLE() {
        LAP.log(TAG, "BLE - Scan : ", "Started");
        // Replaces the progress view created in onCreate, so later show calls use this new
        // instance.
        brownieProgress = new BrownieProgress(this);
        enableBT();
    }

    public void showProvisionBridgePage() {
        ProvisionBridgeFragment provisionBridgeFragment = new ProvisionBridgeFragment();
        provisionBridgeFragment.setBleManager(bleManager);
        navigateToNext(provisionBridgeFragment);
    }

    /**
     * BLE_DISCONNECTED opens the disconnect screen with LAUNCH_BRIDGE_ERROR, and
     * BRIDGE_FW_UPDATE_ERROR opens the firmware screen with LAUNCH_FW_UPDATE_ERROR; any other id
     * still opens the disconnect screen, with request code 0.
     */
    public void showProvisionError(int currentEventId) {
        Intent errorIntent = new Intent(this, PairBridgeDisconnectError.class);
        int requestCode = 0;
        switch (currentEventId) {
            case EventManager.BLE_DISCONNECTED:
                requestCode = AppConstant.LAUNCH_BRIDGE_ERROR;
                break;
            case EventManager.BRIDGE_FW_UPDATE_ERROR:
                errorIntent = new Intent(this, BridgeFWUpdateError.class);
                requestCode = AppConstant.LAUNCH_FW_UPDATE_ERROR;
                break;
        }
        // REORDER_TO_FRONT brings an existing instance of the error activity forward instead of
        // stacking a second one.
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(errorIntent, requestCode);
    }

    public void showTimeoutError(int currentEventId, int currentEventSatus) {
        Intent errorIntent = new Intent(this, PairBridgeDisconnectError.class);
        int requestCode = 0;
        // For example, BLE_CONNECTED with EVENT_TIMEOUT gives LAUNCH_BRIDGE_ERROR; any other pair
        // still opens the same screen, but with request code 0.
        if (((currentEventId == EventManager.BLE_CONNECTED) || (currentEventId == EventManager.BLE_BRIDGE_PROVISION)) && ((currentEventSatus == EventManager.EVENT_ERROR) || (currentEventSatus == EventManager.EVENT_TIMEOUT))) {
            errorIntent = new Intent(this, PairBridgeDisconnectError.class);
            requestCode = AppConstant.LAUNCH_BRIDGE_ERROR;
        }
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(errorIntent, requestCode);
    }

    /**
     * Wraps the id in a Response marked EVENT_COMPLETED and passes it to the handler with a null
     * first argument; bleMessageHandler must already exist.
     */
    public void raiseEvent(short eventId) {
        Response eventMessage = new Response();
        eventMessage.setEventType(eventId);
        eventMessage.setEventStatus(EventManager.EVENT_COMPLETED);
        bleMessageHandler.handleMessage(null, eventMessage);
    }

    @Override
    public void onNextClickListener() {
    }

    @Override
    public void dismissProgressBar() {
    }

    /**
     * Empty by default; onActivityResult calls it when the user declines to enable Bluetooth.
     */
    public void onBLENotEnabled(){}

    @Override
    public void onComplete() {

    }

    /**
     * Empty by default; the brownieDialog callback calls it for every option.
     */
    @Override
    public void onBridgeLock() {

    }

    /**
     * Replaces the current fragment and adds the transaction to the back stack.
     *
     * @param fragment the fragment to show
     */
    protected void navigateToNext(BrownieFragment fragment) {
        // Adding the transaction to the back stack lets Back return to the previous page; commit
        // is asynchronous, so the new fragment is not in place when this returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.pair_bridge_network_fragment, fragment, null)
                .addToBackStack(null).commit();
    }

    protected void showDashboard() {
        Intent intent = new Intent(this, DashBoardActivity.class);
        // CLEAR_TOP removes any activities above an existing dashboard, and finish removes this
        // one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void doButtonDiscovery() {
        ConfigManager configManager = ApplicationManager.getInstance().getConfigManager();
        Intent intent = new Intent(this, PopSwitchDiscoveryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Child-event subscriptions are dropped before this activity hands over to button
        // discovery.
        configManager.unSubscribeChildEvent();
        startActivity(intent);
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Bluetooth is started only once location is on; otherwise the Play services settings
        // check runs and onResult decides the next step.
        if (isLocationEnabled()) {
            intialiseBT();
        } else {
            enableLocation();
        }
    }

    /**
     * Location updates are never requested here, and the GoogleApiClient connection callbacks
     * below are also left empty, so their outcomes are not acted on.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms, boolean isPermanentlyDenied) {
        // Only a permanent denial shows a dialog, which points the user to settings; a plain
        // denial does nothing here.
        if (isPermanentlyDenied) {
            dialogs = new BrownieDialog(this,
                    new IDialogCallBack() {
                        @Override
                        public void triggerAction(int optionlabel) {
                            switch (optionlabel) {
                                case 1:
                                    dialogs.dismiss();
                                    break;
                            }

                        }
                    }
            );
            if (!dialogs.isShowing()) {
                dialogs.setHeader(getString(R.string.string_hmm))
                        .setBody(getString(R.string.location_permission_settings))
                        .setRightAction(R.string.ok);
                dialogs.show();
            }
        }
    }

    @Override
    public void showRationaleDialog(final int requestCode, final String[] perms) {
        // The chosen button is passed to PermissionUtils along with the original request code and
        // permissions, and then the dialog is dismissed.
        IDialogCallBack listener = new IDialogCallBack() {
            @Override
            public void triggerAction(int pressType) {
                PermissionUtils.executeRationaleDialogAction(PairBridgeBaseActivity.this, pressType, requestCode, perms);
                dialogs.dismiss();
            }
        };
        dialogs = new BrownieDialog(this, listener);
        if (!dialogs.isShowing()) {
            dialogs.setHeader(getString(R.string.location_permission_header))
                    .setBody(getString(R.string.location_permission_body))
                    .setLeftAction(R.string.location_permission_cancel)
                    .setRightAction(R.string.ok);
            dialogs.show();
        }
    }

    /**
     * Empty by default; called when the settings check cannot be resolved or location is still off
     * after the settings dialog.
     */
    public void onLocationNotEnabled() {
    }

    @Override
    protected void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    public void enableLocation() {
        // The client is built and connected only once, but the settings check below is issued on
        // every call.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        }

        // The request is used only to describe the needed settings to the check: low power, a 30 s
        // interval and a 5 s fastest interval; setAlwaysShow keeps the system dialog from offering
        // a "never" choice.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(this);
    }


    @Override
    public void onResult(LocationSettingsResult result) {
        // RESOLUTION_REQUIRED opens the system dialog with request code 210, and onActivityResult
        // then checks location again; any other status code falls through with no action.
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            // A check that already succeeds starts Bluetooth. One that cannot be resolved reports
            // location as not enabled.
            case LocationSettingsStatusCodes.SUCCESS:
                intialiseBT();
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                onLocationNotEnabled();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(
                            this,
                            210);
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
        }
    }
}
