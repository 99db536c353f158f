/*
 * Shows the bridge-paired screen, and its footer button decides the next setup step. In setup mode
 * with product id "0401", a tap opens a spinner and a second later asks the BleManager for setup
 * status. The BRIDGE_SETUP_STATUS event then either schedules stopWacMode after another second or
 * falls back to the add-network page. When stop-WAC mode completes, the spinner closes and the
 * user goes to login or, if already logged in, to provisioning; the login result is handled in
 * onActivityResult. Errors and timeouts at either step go to the add-network page.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BleManager;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IBaseInterface;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.data.model.SetupStatus;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.intro.LoginActivity;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IPairBridgeAddNetwork;

import logi.BrownieButton;
import logi.BrownieProgress;
import logi.BrownieTextView;

public class BridgePairSuccessFragment extends BrownieFragment implements IBridgeFragment {
    private static final String TAG = "BridgePairSuccessFragment";
    /**
     * Both fields hold the host as IPairBridgeAddNetwork. iPairBridge is set in onAttach(Activity)
     * and drives the page changes, while iPairBridgeAddNetwork is set in onAttach(Context) and
     * used only after login.
     */
    private IPairBridgeAddNetwork iPairBridge, iPairBridgeAddNetwork;
    /**
     * Starts true and turns false only when the fromChangeWifi argument is set, which sends the
     * footer straight to the add-network page.
     */
    private boolean isSetupMode = true;
    private IBaseInterface iBaseInterface;
    private BleManager bleManager;
    private BrownieProgress brownieProgress;

    public BridgePairSuccessFragment() {

    }

    /**
     * Must be set before the footer is tapped or a setup event arrives, since both paths read it
     * directly.
     */
    public void setBleManager(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity field is assigned before the casts. If a cast fails the exception is
        // swallowed, and the fields after the failing cast stay unset.
        try {
            if (context instanceof Activity) {
                activity = (Activity) context;
                iPairBridgeAddNetwork = (IPairBridgeAddNetwork) activity;
                iBaseInterface = (IBaseInterface) activity;
            }
        } catch (ClassCastException ignored) {
        }
        LAP.log(TAG, "onAttach", activityName);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.bridge_pair_success_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TitleBar bridgePairSuccessTB = view.findViewById(R.id.bridge_pair_success_title_bar);
        bridgePairSuccessTB.setTitle(R.string.bridge_pair_success_title);
        bridgePairSuccessTB.setTitleColor(ContextCompat.getColor(activity, R.color.black));
        final BrownieTextView headerText = view.findViewById(R.id.bridge_pair_success_header);
        final BrownieTextView bodyText = view.findViewById(R.id.bridge_pair_success_body);
        BrownieButton footerButton = view.findViewById(R.id.bridge_pair_success_footer);
        // fromChangeWifi is checked first, so when both flags are set the change-Wi-Fi texts and
        // empty title win over the add-bridge title.
        if (getArguments() != null) {
            if (getArguments().getBoolean("fromChangeWifi")) {
                isSetupMode = false;
                bridgePairSuccessTB.setTitle("");
                headerText.setText(getString(R.string.bridge_pair_success_header));
                bodyText.setText(getString(R.string.bridge_pair_success_body));

            } else if (getArguments().getBoolean("fromMultiBridge")) {
                bridgePairSuccessTB.setTitle(R.string.add_bridge_title);

            }
        }

        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product id is checked for null before equals, so a null id takes the else
                // branch. Outside setup mode, or for any other product, the tap goes directly to
                // the add-network page.
                if (isSetupMode && bleManager.getProductId() !=null && bleManager.getProductId().equals("0401")) {
                    // The spinner stays up across both delayed BLE steps. It closes on stop-WAC
                    // completion or when the view is destroyed.
                    showProgress(null);
                    // Handler() with no looper argument posts to the thread running the click, the
                    // main thread, after a one-second delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleManager.fetchSetupStatus();

                        }
                    }, 1000);
                } else {
                    iPairBridge.showAddNetworkPage();

                }
            }
        });
    }

    /**
     * Sets iPairBridge, which every page switch here relies on; onAttach(Context) does not assign
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        LAP.log(TAG, "onAttach", activityName);
        iPairBridge = (IPairBridgeAddNetwork) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a spinner still open when the flow leaves this page, for example through the
        // add-network fallback.
        dismissProgress();
    }

    @Override
    public void onDetach() {
        LAP.log(TAG, "onDetach", activityName);
        super.onDetach();
    }

    @Override
    public void onResume() {
        LAP.log(TAG, "onResume", activityName);

        super.onResume();
    }

    @Override
    public void onPause() {
        LAP.log(TAG, "onPause", activityName);
        super.onPause();
    }

    @Override
    public void onEventReceived(short bleEvent, short bleState, Exception e) {
        switch (bleEvent) {
            case EventManager.BRIDGE_STOP_WAC_MODE:
                onBleStopWacMode(bleState, e);
                break;

            case EventManager.BRIDGE_SETUP_STATUS:
                onBleSetupStatus(bleState, e);
                break;
        }
    }

    /**
     * Reads login state from the application object cast to Session. A logged-in user goes
     * straight to provisioning. Otherwise LoginActivity starts, and its result returns to
     * onActivityResult under LOGIN_REQUEST_CODE.
     */
    private void showLogin() {
        Session session = (Session) activity.getApplicationContext();
        if (!session.isLoggedIn()) {
            startActivityForResult(LoginActivity.getStartIntent(getContext(), true, true), AppConstant.LOGIN_REQUEST_CODE);
        } else {
            iPairBridge.showProvisionBridgePage();
        }
    }

    private void onBleSetupStatus(short bleState, Exception e) {
        switch (bleState) {
            case EventManager.EVENT_COMPLETED: {
                SetupStatus setupStatus = bleManager.getSetupStatus();
                // Only setup status value 2 together with product id "0401" goes on to
                // stopWacMode. A missing status, any other value or another product goes to the
                // add-network page.
                if (setupStatus != null && setupStatus.getSetupStatus() == 2 && bleManager.getProductId() != null && bleManager.getProductId().equals("0401")) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleManager.stopWacMode();
                        }
                    }, 1000);
                }
                else {
                    iPairBridge.showAddNetworkPage();
                }
            }

            break;
            case EventManager.EVENT_ERROR:
            case EventManager.EVENT_TIMEOUT:
                iPairBridge.showAddNetworkPage();
                break;
            default:
                break;
        }
    }

    private void onBleStopWacMode(short bleState, Exception e) {
        switch (bleState) {
            case EventManager.EVENT_COMPLETED:
                // The spinner opened by the footer tap closes before the flow moves to login or
                // provisioning.
                dismissProgress();

                showLogin();
                break;
            case EventManager.EVENT_ERROR:
            case EventManager.EVENT_TIMEOUT:

                iPairBridge.showAddNetworkPage();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the dialog once and reuses it. A null or empty message, as the footer path passes,
     * shows it with no text.
     */
    private void showProgress(final String message) {
        if (brownieProgress == null) {
            brownieProgress = new BrownieProgress(getActivity());
        }
        if (!TextUtils.isEmpty(message)) {
            brownieProgress.showText(message);
            brownieProgress.setTextColor(getResources().getColor(R.color.black));
        }
        brownieProgress.show();
    }

    private void dismissProgress() {
        // The reference is cleared only when the dialog was showing, so the next showProgress
        // builds a new one.
        if (brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
            brownieProgress = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AppConstant.LOGIN_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        iPairBridgeAddNetwork.showProvisionBridgePage();
                        break;
                    case Activity.RESULT_CANCELED:
                    // Result codes 0 (RESULT_CANCELED) and 2 share the generic failure log, and 3
                    // logs a sign-in failure. All three end the flow through onComplete; any other
                    // code is only logged as an error.
                    case 2:
                        LAP.log(TAG, "onActivityResult", "Login Failed");
                        iBaseInterface.onComplete();
                        break;
                    case 3:
                        LAP.log(TAG, "onActivityResult", "HTTP_SIGN_IN Login Failed");
                        iBaseInterface.onComplete();
                        break;
                    default:
                        LAP.error(TAG, activityName + " = onActivityResult", "E0027", "Invalid Switch Case");
                        break;
                }
                break;
        }
    }
}
