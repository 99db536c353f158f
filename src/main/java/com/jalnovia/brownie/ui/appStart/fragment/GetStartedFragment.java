/*
 * Handles the get-started screen's login and setup buttons. Each button proceeds only while
 * Session's network receiver reports a connection; otherwise Session shows its no-internet screen.
 * Login runs LoginActivity for a result. RESULT_OK leads to checkAndShowDashBoard, which opens the
 * dashboard and finishes the host, and result code 2 shows a server-unreachable dialog. Setup
 * opens SoftwareAgreementActivity and finishes the host activity captured in onAttach.
 */
package com.jalnovia.brownie.ui.appStart.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.appStart.SoftwareAgreementActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.intro.LoginActivity;

public class GetStartedFragment extends BrownieFragment {
    private static final String TAG = GetStartedFragment.class.getSimpleName();
    /**
     * Set in onAttach; the click handlers cast its application context to Session, so the app's
     * Application class must be a Session or the cast throws ClassCastException.
     */
    private Activity activity;

    /**
     * Fetched lazily in onResume; it stays null while ApplicationManager has no instance, and a
     * later onResume tries again.
     */
    protected EventManager eventManager;

    private RelativeLayout getStartedParentLayout;
    private BrownieDialog showLogiServerNotReachableDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.get_started_fragment, container, false);
        getStartedParentLayout = view.findViewById(R.id.get_started_parent_layout);

        view.findViewById(R.id.get_started_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((Session) activity.getApplicationContext()).getNetworkReceiver().isConnected()) {
                    showLogin();
                } else {
                    ((Session) activity.getApplicationContext()).showNoInternetScreen();
                }
            }
        });
        view.findViewById(R.id.get_started_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((Session) activity.getApplicationContext()).getNetworkReceiver().isConnected()) {
                    startSetup();
                } else {
                    ((Session) activity.getApplicationContext()).showNoInternetScreen();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (eventManager == null) {
            ApplicationManager applicationManager = ApplicationManager.getInstance();
            eventManager = applicationManager != null ? applicationManager.getEventManager() : null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showLogin() {
        // The result returns through onActivityResult under LOGIN_REQUEST_CODE, which is the only
        // request code handled there.
        startActivityForResult(LoginActivity.getStartIntent(getContext(), false, true), AppConstant.LOGIN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the result code for every request before the request code is checked.
        LAP.log(TAG, "onActivityResult", "resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstant.LOGIN_REQUEST_CODE) {
            // Other result codes, RESULT_CANCELED among them, leave this screen unchanged.
            if (resultCode == Activity.RESULT_OK) {
                //Login successful.
                checkAndShowDashBoard();
            } else if (resultCode == 2) {
                //Server could not be reached.
                showLogiServerNotReachableDialog();
            }
        }
    }

    private void checkAndShowDashBoard() {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        // initAlertFirebase is called on every successful login, before the dashboard opens.
        applicationManager.initAlertFirebase();

        ConfigManager configManager = applicationManager.getConfigManager();
        // With at least one bridge known to ConfigManager, first_coaching_skipped is stored as
        // true; with no config manager, no list or an empty list, the preference is left as it
        // was.
        if (configManager != null && configManager.getAllBridge() != null && configManager.getAllBridge().size() > 0) {
            applicationManager.getAccountPreference().setPreference("first_coaching_skipped", true);
        }

        Intent i = new Intent(getActivity().getApplicationContext(), DashBoardActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing DashBoardActivity in the
        // task; finishing the host means back from the dashboard does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        activity.finish();
    }

    private void startSetup() {
        startActivity(new Intent(getContext(), SoftwareAgreementActivity.class));
        // overridePendingTransition takes effect when called right after startActivity or finish,
        // so the slide applies to this switch.
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void showLogiServerNotReachableDialog() {
        // Each call builds a new dialog, and its callback only dismisses it, so the user stays on
        // this screen.
        showLogiServerNotReachableDialog = new BrownieDialog(activity, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                showLogiServerNotReachableDialog.dismiss();
            }
        });
        showLogiServerNotReachableDialog.setHeader(getString(R.string.string_hmm))
                .setBody(getString(R.string.logi_server_issue))
                .setRightAction(R.string.my_devices_got_it);
        showLogiServerNotReachableDialog.show();
    }
}
