/*
 * Shows a progress dialog while a paired bridge is provisioned over Bluetooth LE, then follows the
 * bridge until it reports a firmware update or a connection. Once the view exists it
 * authenticates, passes the sign-in response to the BleManager, and then reacts to provision and
 * app config events that arrive through onEventReceived. Failures are handed to the hosting
 * activity as events or as a timeout error. The BleManager must be set through setBleManager
 * before onViewCreated, because both the MAC lookup and provisioning read it.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.AuthenticationManager;
import com.jalnovia.brownie.auth.IAuthenticationCallBack;
import com.jalnovia.brownie.bluetooth.BleManager;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.SignInResponse;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BleTransportNotInstantiatedException;
import com.jalnovia.brownie.exception.BrownieBluetoothException;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IPairBridgeAddNetwork;

import logi.BrownieProgress;
import logi.BrownieTextView;

public class ProvisionBridgeFragment extends BrownieFragment implements IBridgeFragment {
    private static final String TAG = "ProvisionBridgeFragment";
    private BleManager bleManager;
    /**
     * Lowercased MAC of the paired bridge, used as the key for ConfigManager.getBridge; stays null
     * if there is no manager or MAC when the view is created.
     */
    private String bridgeMacAddress;
    /**
     * Set in onAttach by casting the hosting activity; if that cast fails, the exception is
     * swallowed and this stays unset.
     */
    private IPairBridgeAddNetwork iPairBridgeAddNetwork;
    private BrownieProgress brownieProgress;
    private BrownieTextView msg;
    /**
     * Static, so every instance shares it; it holds the simple class name of the most recently
     * attached activity and is used only in log messages.
     */
    private static String activityName = "";
    private ConfigManager configManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.provisioning_bridge_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        brownieProgress = new BrownieProgress(activity);
        msg = view.findViewById(R.id.provisionHeader);
        final TitleBar titleBar = view.findViewById(R.id.provision_bridge_title_bar);

        // A caller-supplied progress text replaces the default title and message; without it the
        // title bar gets the pair-bridge title instead.
        if (getArguments() != null && getArguments().getString("ProvisionProgressText")!= null) {
            brownieProgress.showText(getArguments().getString("ProvisionProgressText"));
        } else {
            titleBar.setTitle(activity.getString(R.string.pair_bridge_tile));
            titleBar.setTitleColor(ContextCompat.getColor(activity, R.color.black));
            brownieProgress.showText(activity.getString(R.string.awesome_msg));
        }

        brownieProgress.setTextColor(ContextCompat.getColor(activity, R.color.black));

        final AuthenticationManager authenticationManager = ApplicationManager.getInstance(activity).getAuthenticationManager();
        // Authentication completes through a callback; provisioning starts only on success, and on
        // error a login request goes to the config manager if one exists.
        authenticationManager.authenticateFireBase(new IAuthenticationCallBack() {
            @Override
            public void OnError(int errorCode) {
                if(ApplicationManager.getInstance().getConfigManager() != null) {
                    ApplicationManager.getInstance().getConfigManager().requestlogin();
                }
            }

            @Override
            public void onSuccess() {
                doBridgeProvisioning(authenticationManager.getSignInResponse());
            }
        });


        if (bleManager != null && bleManager.getPairedBridgeMac() != null) {
            bridgeMacAddress = bleManager.getPairedBridgeMac().toLowerCase();
        }

        configManager = ApplicationManager.getInstance().getConfigManager();
    }

    /**
     * Maps a BrownieBluetoothException with code "403" to BRIDGE_LOCK_ERROR and every other
     * failure to BLE_DISCONNECTED; for example, BleTransportNotInstantiatedException raises
     * BLE_DISCONNECTED.
     */
    private void doBridgeProvisioning(SignInResponse signInResponse) {
        try{
            bleManager.initiateBridgeProvision(signInResponse);
        } catch (BleTransportNotInstantiatedException | BrownieBluetoothException e) {
            e.printStackTrace();
            // "403" means the bridge count is exceeded
            if(e instanceof BrownieBluetoothException && ((BrownieBluetoothException) e).getErrorCode().equals("403")) {
                iPairBridgeAddNetwork.raiseEvent(EventManager.BRIDGE_LOCK_ERROR);
            } else {
                iPairBridgeAddNetwork.raiseEvent(EventManager.BLE_DISCONNECTED);
            }
        }
    }

    @Override
    public void onEventReceived(short event, short eventStatus, Exception exception) {
        LAP.log(TAG, "onEventReceived :" + event, " eventStatus : " + eventStatus);

        // Events not listed below are ignored.
        switch (event) {

            // bridge provision event
            case EventManager.BLE_BRIDGE_PROVISION:
                onBleProvision(event, eventStatus, exception);
                break;

            // app config change events
            case EventManager.APP_CONFIG_CHANGE_COMPLETE:
            case EventManager.APP_CONFIG_CHANGE_TIME_OUT:
                onAppConfigChange(exception);
                break;
        }
    }

    /**
     * Re-reads the config manager on each change, then looks up the bridge by MAC; an unknown
     * bridge changes nothing. A firmware update is checked before the connection, so fwUpdating 1
     * keeps the progress up with updated text, while fwUpdating 0 and connected 1 dismiss it.
     */
    private void onAppConfigChange(Exception exception) {
        configManager = ApplicationManager.getInstance().getConfigManager();
        LAP.log(TAG, "onEventReceived", "bridgeMacAddress=%s", bridgeMacAddress);
        Bridge bridge = configManager.getBridge(bridgeMacAddress);
        if( bridge != null ) {
            if (bridge.getStatus().getFwUpdating() == 1) {
                brownieProgress.showText(R.string.provision_almost_there);
                LAP.log(TAG, "Updating Firmware ..... : ","event =APP_CONFIG_CHANGE_COMPLETE" );
                msg.setText(R.string.updating_firmware);
            }else if (bridge.getStatus().getConnected() == 1) {
                dimissProgress();
            }
        }
    }

    /**
     * A completed provision only disconnects BLE and leaves the progress showing, so the following
     * config change events decide when it closes; a timeout dismisses it without any navigation.
     */
    private  void onBleProvision(short event, short eventStatus, Exception exception) {

        switch (eventStatus) {

            // timeout
            case EventManager.EVENT_TIMEOUT:
                LAP.error(TAG, "onEventReceived", "E0007", "Bridge Provision Timeout");
                dimissProgress();
                break;
            // completed
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "Bridge Provision : ", "event =BLE_BRIDGE_PROVISION",
                        "Event Status =EVENT_COMPLETED");
                bleManager.disconnect();
                break;
            // error
            case EventManager.EVENT_ERROR:
                LAP.error(TAG, "onEventReceived", "E0006", "Bridge Provision Error");
                LAP.log(TAG, "Bridge Provision : ", "event =BLE_BRIDGE_PROVISION",
                        "Event Status =EVENT_ERROR");
                    // Any BrownieBluetoothException raises an event, either the lock error for
                    // code "403" or BLE_DISCONNECTED; any other exception, or null, is shown as a
                    // timeout error carrying this event and status.
                    if(exception instanceof BrownieBluetoothException) {
                        if(((BrownieBluetoothException) exception).getErrorCode().equals("403")) {
                            dimissProgress();
                            iPairBridgeAddNetwork.raiseEvent(EventManager.BRIDGE_LOCK_ERROR);
                            // Leaves the switch so the generic disconnect path below does not also
                            // run.
                            break;
                        }
                        dimissProgress();
                        iPairBridgeAddNetwork.raiseEvent(EventManager.BLE_DISCONNECTED);
                    } else {
                        dimissProgress();
                        iPairBridgeAddNetwork.showTimeoutError(event, eventStatus);
                    }
                break;
            // Unknown statuses are only logged.
            default:
                LAP.error(TAG, activityName + " = onBleProvision", "E0027", "Invalid Switch Case");
                break;
        }
    }

    public void setBleManager(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not an Activity leaves both the activity and the callback unset.
            if (context instanceof Activity) {
                this.activity = (Activity) context;
                this.iPairBridgeAddNetwork =  (IPairBridgeAddNetwork) this.activity;
                activityName = this.activity.getClass().getSimpleName();
            }
        } catch (final ClassCastException e) {
        }
        LAP.log(TAG, "onAttach", activityName);
    }

    @Override
    public void onDetach() {
        LAP.log(TAG, "onDetach", activityName);
        super.onDetach();
        // Closes the progress dialog as the fragment leaves its activity, whether or not it is
        // showing.
        brownieProgress.dismiss();
    }

    /**
     * Dismisses only while the dialog is showing, so each of the event paths that call it can do
     * so without checking first.
     */
    private void dimissProgress() {
        if (brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }
}
