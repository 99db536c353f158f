/*
 * Drives a screen where the user picks a WiFi network from a Bluetooth LE scan, or types in a
 * network that is not listed with a chosen security type, and sends it with a password to a
 * bridge. When the view is created, it shows a progress dialog and, after a one-second delay, asks
 * the BleManager for a scan. The result arrives through onEventReceived, which rebuilds the list,
 * appends an "other network" entry, preselects a network and reveals the matching input fields.
 * Text watchers and list clicks keep the confirm button in step with the form through
 * enableOrDiableConfirmButton. Confirming sends a fresh WifiNetwork from a worker thread, and the
 * set-WiFi completion event then leads to login or to the provisioning page through the host
 * activity. setBleManager must be called before the delayed scan runs, or the Bluetooth error path
 * is taken.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.bluetooth.BleManager;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IBaseInterface;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.data.model.WifiNetwork;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BleTransportNotInstantiatedException;
import com.jalnovia.brownie.exception.BrownieBluetoothException;
import com.jalnovia.brownie.ui.intro.LoginActivity;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.adapter.SecurityTypeAdapter;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.adapter.WiFiNetworkAdapter;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IPairBridgeAddNetwork;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logi.BrownieButton;
import logi.BrownieEditText;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.BrownieToast;

public class AddNetWorkFragment extends BrownieFragment implements IBridgeFragment {
    /**
     * Application session object; it is assigned in onResume and read by showLogin to decide
     * between the login screen and provisioning.
     */
    private Session mSession;
    private static final String TAG = "AddNetWorkFragment";
    private BleManager bleManager;
    /**
     * Backing list for the WiFi list view: row positions in item clicks index straight into it, so
     * it must stay the same list the adapter was built from.
     */
    private List<WifiNetwork> wifiNetworkList = new ArrayList<>();
    private BrownieEditText wifiPassword;
    private NetworkMonitor networkMonitor;
    /**
     * Network currently shown as chosen; it is null until the first scan result has been
     * processed, and the confirm logic and send path read it.
     */
    private WifiNetwork selectedWifi;
    private BrownieTextView chooseWifiName, securityTypeBody;
    private ImageView showPasswordIcon;
    /**
     * Tracks whether the password is shown in plain text, so that showAndHidePassword can toggle
     * it and onConfirmButtonClick can mask it again before sending.
     */
    private boolean isShowPassword = false;
    private WiFiNetworkAdapter wifiNetWorkAdapter;
    private ListView wifiExpandListView, settingSecuirtyMenuListView;
    private ImageView chooseWifiExpandIcon;
    private BrownieButton addNetWorkConfirm;
    /**
     * Set by showKeyboard and cleared by hidKeyboard; hidKeyboard does nothing while it is false,
     * so it only closes a keyboard that showKeyboard opened.
     */
    private boolean isKeyboardOpen;
    private RelativeLayout addNetWorkRootLayout, security_type_expand;
    private LinearLayout.LayoutParams _rootLayoutParams;
    private LinearLayout wifiShowPasswordLayout, wifiNameLayout, wifiPasswordLayout, hiddenSecurityTypeLayout;
    private TitleBar titleBar;
    private BrownieEditText otherWiFiName;
    private SecurityTypeAdapter securityTypeAdapter;
    private String[] settingMenuNames;
    /**
     * Security type last picked from the security menu; only the "other network" send path reads
     * it, as the single encryption entry.
     */
    private String securityTypeName;
    private BrownieProgress brownieProgress;
    private IBaseInterface iBaseInterface;
    /**
     * Host activity seen as the pair-bridge flow, used to raise Bluetooth events and to open the
     * provisioning page.
     */
    private IPairBridgeAddNetwork iPairBridgeAddNetwork;

    /**
     * Called when the fragment attaches to the context
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        // The host activity is cast to both callback interfaces here; if the host does not
        // implement them, the cast exception is caught and the interface fields stay null.
        super.onAttach(context);
        try {
            if (context instanceof Activity) {
                activity = (Activity) context;
                iPairBridgeAddNetwork = (IPairBridgeAddNetwork) activity;
                iBaseInterface = (IBaseInterface) activity;
            }
        } catch (ClassCastException e) {
        }
        LAP.log(TAG, "onAttach", activityName);
    }

    /**
     * Called when the fragment is detached from the interface
     */
    @Override
    public void onDetach() {
        // Reads the activity stored in onAttach, so it assumes onAttach ran with an Activity
        // context.
        LAP.log(TAG, "onDetach", activity.getClass().getSimpleName());
        super.onDetach();
    }

    /**
     * Back action in the title bar: closes any keyboard this fragment opened, then tells the host
     * the step is complete.
     */
    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hidKeyboard();
            iBaseInterface.onComplete();
        }
    };

    /**
     * Refresh action, shown only while the WiFi list is expanded. It resets the chosen name to the
     * placeholder, hides every form section and the confirm button, clears both text fields, and
     * starts a new scan behind a progress dialog.
     */
    private final View.OnClickListener onRightResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseWifiName.setText(R.string.add_network_place_holder);
            chooseWifiName.setTextColor(ContextCompat.getColor(activity, R.color.create_flow_secondary_text));
            // Hides the list and all input sections, so that nothing can be edited until the new
            // scan result rebuilds the form in updateWifiNetworkList.
            onWiFiExpand();
            wifiPassword.setText("");
            otherWiFiName.setText("");
            showProgress("");
            retrieveWiFiList();
            hidKeyboard();
        }

        // Despite its name, this helper collapses everything; it only sets views to GONE.
        private void onWiFiExpand() {
            wifiExpandListView.setVisibility(View.GONE);
            wifiNameLayout.setVisibility(View.GONE);
            hiddenSecurityTypeLayout.setVisibility(View.GONE);
            addNetWorkConfirm.setVisibility(View.GONE);
            wifiPasswordLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Opens the network list in place of the chosen-name row, and swaps the title bar's right slot
     * to the refresh icon. The security menu is closed and its header shown, so that only one list
     * is open at a time.
     */
    private void wifiListExpand() {
        hidKeyboard();
        titleBar.setRightResource(R.drawable.refresh, onRightResourceClick);
        chooseWifiExpandIcon.setVisibility(View.GONE);
        wifiExpandListView.setVisibility(View.VISIBLE);

        chooseWifiName.setVisibility(View.GONE);
        settingSecuirtyMenuListView.setVisibility(View.GONE);
        security_type_expand.setVisibility(View.VISIBLE);

        // Passes the shown SSID to the adapter before refreshing it, so that the row matching the
        // current choice can be marked.
        if (chooseWifiName.getText() != null) {
            wifiNetWorkAdapter.currentSelectedWiFiName(chooseWifiName.getText().toString());
        }
        wifiNetWorkAdapter.notifyDataSetChanged();
    }

    private void wifiListCollapse() {
        // Passes -1 for the right resource when the list closes, in place of the refresh drawable
        // set in wifiListExpand.
        titleBar.setRightResource(-1, onRightResourceClick);
        chooseWifiExpandIcon.setVisibility(View.VISIBLE);
        wifiExpandListView.setVisibility(View.GONE);
        chooseWifiName.setVisibility(View.VISIBLE);
    }

    /**
     * One watcher shared by the chosen-name text, the other-network name field and the password
     * field, so that any edit among them re-checks the confirm button.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (wifiExpandListView.getVisibility() == View.VISIBLE) {
                wifiListCollapse();
            }
            // Resets the password colour to white, undoing the red set by a failed set-WiFi event
            // as soon as the user edits again.
            wifiPassword.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }

        // Runs on every change, including the programmatic setText calls made when a network is
        // chosen or the form is reset.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            enableOrDiableConfirmButton();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Starts by disabling the button, then enables it only when one of three cases holds. Case
     * one: a password is typed, for a listed network or, for "other", with both a security type
     * and a name. Case two: "other", the Open type and a name, with no password. Case three: a
     * listed network with an empty password whose encryption list is empty or is exactly ["WPS"].
     */
    private void enableOrDiableConfirmButton() {
        confirmButtonDisable();
        // The length test repeats the emptiness test, so a single typed character is enough for a
        // password in this branch.
        if (selectedWifi != null && !TextUtils.isEmpty(wifiPassword.getText()) && wifiPassword.getText().length() >= 1 && !TextUtils.isEmpty(chooseWifiName.getText())) {
            //Enable in case of hidden and open
            if (chooseWifiName.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_other_network))) {
                if (!TextUtils.isEmpty(securityTypeBody.getText()) && !TextUtils.isEmpty(otherWiFiName.getText())) {
                    confirmButtonEnable();
                }
            } else {//Enable in case of known network
                confirmButtonEnable();
            }
        } else if (TextUtils.isEmpty(wifiPassword.getText()) && chooseWifiName.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_other_network)) && securityTypeBody.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_network_open_type)) && !TextUtils.isEmpty(otherWiFiName.getText())) {
            // Open hidden network: for example "other", the Open security type and the name
            // "Cabin", with an empty password, reaches this line and enables the button.
            confirmButtonEnable();
        } else if (selectedWifi != null && TextUtils.isEmpty(wifiPassword.getText()) && !TextUtils.isEmpty(chooseWifiName.getText()) && (selectedWifi.getEncryption().size() == 0 || ((selectedWifi.getEncryption().size() == 1) && selectedWifi.getEncryption().get(0).equalsIgnoreCase("WPS"))) && (!chooseWifiName.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_other_network)))) {//enabling OK button in case of just WPS setting for the WiFi Network
            // Listed open or WPS-only network: encryption [] or ["WPS"] with an empty password
            // enables the button, while ["WPA2"] with an empty password matches no branch and the
            // button stays disabled.
            confirmButtonEnable();
        }
    }

    /**
     * Keyboard Done on the password field submits only when the confirm button is enabled, and the
     * action counts as handled either way.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isKeyEventHandled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (addNetWorkConfirm.isEnabled()) {
                    onConfirmButtonClick();
                }
                // Consuming Done even while the button is disabled keeps the default editor action
                // from also running.
                isKeyEventHandled = true;
            }
            return isKeyEventHandled;
        }
    };

    /**
     * Event Communicator for class and
     * invoke respective event based on
     * obtained event
     *
     * @param event
     */
    @Override
    public void onEventReceived(short event, short eventStatus, Exception exception) {
        // Event hub for Bluetooth results. Scan and set-WiFi results first re-show the confirm
        // button and drop the progress dialog, then hand the status to the matching handler.
        LAP.log(TAG, "onEventReceived :" + event, " eventStatus : " + eventStatus);
        switch (event) {
            case EventManager.BLE_DISCONNECTED:
                hidKeyboard();
                dismissProgress();
                LAP.log(TAG, "onEventReceived", "event = BLE_DISCONNECTED", "Event Status = Ble Disconnection");
                break;
            // Re-shows the confirm button that the refresh action and onConfirmButtonClick hide,
            // before the handler decides what the list shows.
            case EventManager.BLE_SCAN_WIFI_NW:
                addNetWorkConfirm.setVisibility(View.VISIBLE);
                dismissProgress();
                onBleScanWifi(eventStatus, exception);
                break;
            case EventManager.BLE_SET_WIFI_NW:
                // removeSetWifiTimeout only dismisses the progress dialog, so together with the
                // next dismissProgress this dismisses twice; the second call finds no dialog and
                // does nothing.
                removeSetWifiTimeout();
                addNetWorkConfirm.setVisibility(View.VISIBLE);
                dismissProgress();
                onBleSetWiFi(eventStatus, exception);
                break;
            // A WiFi status event from the bridge triggers a fresh delayed scan.
            case EventManager.BLE_WIFI_STATUS:
                LAP.log(TAG, "onEventReceived", "Request for Wifi List - event = BLE_WIFI_STATUS", "Event Status = Retrieve Wifi List");
                retrieveWiFiList();
                hidKeyboard();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the bridge's answer to the network sent by onConfirmButtonClick. Success moves the
     * flow on; error or timeout leave the user on this screen with the back button restored.
     */
    private void onBleSetWiFi(short eventStatus, Exception exception) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "onEventReceived", "Set Wifi for Bridge - event = BLE_SET_WIFI_NW", "Event Status = EVENT_COMPLETED");
                // The bridge accepted the network, so the flow moves on to login or provisioning.
                showLogin();
                break;
            case EventManager.EVENT_ERROR:
                LAP.error(TAG, "onEventReceived", "E0005", "BLE set wifi Error");
                // Restores the back icon that onConfirmButtonClick removed while the send was in
                // progress.
                titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
                LAP.log(TAG, "onEventReceived", "Set Wifi for Bridge - event = BLE_SET_WIFI_NW", "Event Status = EVENT_ERROR");
                // Turns the password red to flag the failure; the text watcher's beforeTextChanged
                // sets it back to white on the next edit.
                wifiPassword.setTextColor(ContextCompat.getColor(activity, R.color.brightRed));
                BrownieToast.showDebugToast(activity, activity.getString(R.string.unable_to_connect_wifi), 0);
                break;
            // Timeout keeps the typed values, so the user can confirm again without re-entering
            // anything.
            case EventManager.EVENT_TIMEOUT:
                LAP.error(TAG, "onEventReceived", "E0005", "BLE set wifi timeout");
                titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
                //Set WiFi Time out
                BrownieToast.showDebugToast(activity, "Timeout", 0);
                break;
            default:
                LAP.error(TAG, activityName + " = onBleSetWiFi", "E0027", "Invalid Switch Case");
                break;
        }
    }

    /**
     * Every outcome of a scan rebuilds the list, so even on error or timeout the user still gets
     * the "other network" entry and can enter a network by hand.
     */
    private void onBleScanWifi(short eventStatus, Exception exception) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "onEventReceived", "Response for Wifi List - event = BLE_SCAN_WIFI_NW", "Event Status = EVENT_COMPLETED");
                // Restores the confirm label after a scan completes.
                addNetWorkConfirm.setText(activity.getString(R.string.add_network_confirm));
                updateWifiNetworkList();
                break;
            case EventManager.EVENT_ERROR:
                LAP.error(TAG, "onEventReceived", "E0003", "Wifi Retrieve Error");
                // Prefers the exception's message for the toast and falls back to the empty-list
                // string when no exception came with the event.
                String errorMessage = (exception != null) ? exception.getMessage() : activity.getString(R.string.empty_wifi_list);
                BrownieToast.showDebugToast(activity, errorMessage, 0);
                updateWifiNetworkList();
                break;
            case EventManager.EVENT_TIMEOUT:
                LAP.error(TAG, "onEventReceived", "E0004", "BLE Retrieve Wifi Timeout");
                LAP.log(TAG, "onEventReceived", "Retrieve Wifi List Timeout - event = BLE_SCAN_WIFI_NW", "Event Status = EVENT_TIMEOUT");
                addNetWorkConfirm.setVisibility(View.VISIBLE);
                addNetWorkConfirm.setText(activity.getResources().getString(R.string.add_network_confirm));
                updateWifiNetworkList();
                break;
            default:
                LAP.error(TAG, activityName + " = onBleScanWifi", "E0027", "Invalid Switch Case");
                break;
        }
    }

    /**
     * Rebuilds the list shown in the drop-down from the manager's last scan. It appends the "other
     * network" entry, drops entries with an empty SSID, picks a default network, shows the
     * matching fields, and caps the list height once there are more than two rows.
     */
    private void updateWifiNetworkList() {
        // Clears the current list before the new results replace or fill it.
        wifiNetworkList.clear();
        // Synthetic entry whose SSID is the "other network" label; choosing it switches the form
        // to manual name and security-type entry.
        WifiNetwork other = new WifiNetwork(activity.getString(R.string.add_other_network), "", "", "", new ArrayList<String>());
        if (bleManager.getWifiNetworks() != null && bleManager.getWifiNetworks().size() > 0) {
            // The list the manager returns is used directly and the "other network" entry is
            // appended to it, so the adapter and the row positions follow that list.
            wifiNetworkList = bleManager.getWifiNetworks();
            wifiNetworkList.add(other);
        } else {
            // With no scan results, the list holds only the "other network" entry, which therefore
            // becomes the default choice below.
            wifiNetworkList.add(other);
        }
        LAP.log(TAG, "updateWifiNetworkList", "Network list : - wifiNetworkList =" + wifiNetworkList);
        // Entries with an empty SSID are removed through the iterator, because removing them from
        // the list during a for-each loop would throw ConcurrentModificationException.
        if (wifiNetworkList != null && wifiNetworkList.size() > 0) {
            //To filter out SSID which as a length zero
            for (Iterator<WifiNetwork> iterator = wifiNetworkList.iterator(); iterator.hasNext(); ) {
                WifiNetwork ssid = iterator.next();
                if (TextUtils.isEmpty(ssid.getSsid())) {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }
            if (wifiNetworkList != null && wifiNetworkList.size() > 0) {
                // Defaults to the first entry, then prefers the entry whose SSID matches, ignoring
                // case, the one NetworkMonitor reports; for example, with scan results Alpha and
                // Beta and a reported SSID of "beta", Beta is chosen.
                selectedWifi = wifiNetworkList.get(0);
                wifiNetWorkAdapter = new WiFiNetworkAdapter(activity, wifiNetworkList);
                wifiExpandListView.setAdapter(wifiNetWorkAdapter);
                String ssId = networkMonitor.getSsid();
                for (WifiNetwork wifiNetwork : wifiNetworkList) {
                    if (ssId.equalsIgnoreCase(wifiNetwork.getSsid())) {
                        selectedWifi = wifiNetwork;
                        break;
                    }
                }
                // Setting the name fires the shared text watcher, so the confirm button state is
                // re-checked for the new choice.
                chooseWifiName.setText(selectedWifi.getSsid());
                chooseWifiName.setTextColor(ContextCompat.getColor(activity, R.color.white));
                // The password row is shown only when the network lists some encryption other than
                // exactly ["WPS"]; for example ["WPA2"] shows it, while [] or ["WPS"] hide it.
                if (selectedWifi.getEncryption().size() > 0) {
                    if (selectedWifi.getEncryption().size() == 0 || ((selectedWifi.getEncryption().size() == 1) && selectedWifi.getEncryption().get(0).equalsIgnoreCase("WPS"))) {
                        wifiPasswordLayout.setVisibility(View.GONE);
                    } else {
                        wifiPasswordLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    wifiPasswordLayout.setVisibility(View.GONE);
                }
                // showKeyboard acts only if the password or name section is visible and no
                // keyboard was opened yet.
                showKeyboard(wifiPassword);
            }
            // When the chosen entry is "other network" (for example, when the scan was empty), the
            // form switches to manual entry: the name and security-type sections show, and the
            // password stays hidden until a security type other than Open is picked.
            if (chooseWifiName.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_other_network))) {
                dismissProgress();
                wifiNameLayout.setVisibility(View.VISIBLE);
                wifiPasswordLayout.setVisibility(View.GONE);
                hiddenSecurityTypeLayout.setVisibility(View.VISIBLE);
                wifiPassword.setText("");
                otherWiFiName.setText("");
            }
        }
        // With more than two rows (for example, two scanned networks plus "other"), the list view
        // is fixed at 200dp high.
        if (wifiNetworkList != null && (wifiNetworkList.size() > 2)) {
            ViewGroup.LayoutParams layoutParams = wifiExpandListView.getLayoutParams();
            layoutParams.height = Utils.dpToPixels(200);
            wifiExpandListView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The scan request is posted to a Handler and runs one second later. A null manager or a
     * Bluetooth exception both go through showBleErrorEvent, which dismisses progress and raises a
     * disconnect event.
     */
    private void retrieveWiFiList() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (bleManager != null) {
                        bleManager.retrieveWifiNetworks();
                    } else {
                        showBleErrorEvent();
                    }
                } catch (BleTransportNotInstantiatedException | BrownieBluetoothException e) {
                    e.printStackTrace();
                    showBleErrorEvent();
                }
            }
        }, 1000);
    }

    /**
     * Acts only when isKeyboardOpen is set, and then hides the keyboard from whichever view has
     * focus and clears that focus.
     */
    private void hidKeyboard() {
        if (isKeyboardOpen) {
            isKeyboardOpen = false;
            View view = activity.getCurrentFocus();
            if (view != null && view.hasFocus()) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
    }

    /**
     * Called after the bridge accepts the WiFi settings. Without a session login, it opens the
     * login screen for a result, with progress showing until onActivityResult; otherwise it goes
     * straight to provisioning.
     */
    private void showLogin() {
        if (!mSession.isLoggedIn()) {
            showProgress("");
            Intent intent = LoginActivity.getStartIntent(getContext(), true, true);
            startActivityForResult(intent, AppConstant.LOGIN_REQUEST_CODE);
        } else {
            // Already logged in: provisioning follows directly, the same step a successful login
            // reaches in onActivityResult.
            iPairBridgeAddNetwork.showProvisionBridgePage();
        }
    }

    /**
     * Method to show the keyboard for the given field
     */
    private void showKeyboard(final BrownieEditText editText) {
        // The keyboard opens only while a text section is visible, and only once until hidKeyboard
        // clears the flag; the flag is set before the posted runnable runs, so a second call in
        // the same frame does nothing.
        if (!isKeyboardOpen && (wifiPasswordLayout.getVisibility() == View.VISIBLE || wifiNameLayout.getVisibility() == View.VISIBLE)) {
            isKeyboardOpen = true;
            // Posting defers the keyboard toggle and focus request to a later message, after the
            // visibility changes made by the caller.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), 2, 0);
                    editText.requestFocus();
                }
            });
        }
    }

    /**
     * Common Bluetooth failure path for scan and send: drops the progress dialog, shows a debug
     * toast, and reports a disconnect to the host, which the host may route back into
     * onEventReceived.
     */
    private void showBleErrorEvent() {
        dismissProgress();
        BrownieToast.showDebugToast(activity, "Brownie Bluetooth disconnect", 0);
        try {
            iPairBridgeAddNetwork.raiseEvent(EventManager.BLE_DISCONNECTED);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the login request code is handled. The progress dialog shown by showLogin is dismissed
     * first, then the result code picks the next step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AppConstant.LOGIN_REQUEST_CODE:
                dismissProgress();
                switch (resultCode) {
                    // Login succeeded: the flow continues to bridge provisioning.
                    case Activity.RESULT_OK:
                        iPairBridgeAddNetwork.showProvisionBridgePage();
                        break;
                    case Activity.RESULT_CANCELED:
                        LAP.log(TAG, "OnActivity Result", "Login Canceled");
                        break;
                    // Result codes 2 and 3 are logged as login failures and both end this step
                    // through the host's onComplete.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates with attachToRoot false, leaving it to the fragment manager to add the view to
        // the container.
        return inflater.inflate(R.layout.add_network_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds views, attaches listeners and starts the first scan. The watchers attached to
        // chooseWifiName, otherWiFiName and wifiPassword depend on addNetWorkConfirm and
        // securityTypeBody, which are bound within this same method.
        networkMonitor = NetworkMonitor.getInstance(activity);
        wifiPassword = (BrownieEditText) view.findViewById(R.id.add_network_wifi_password);
        wifiShowPasswordLayout = (LinearLayout) view.findViewById(R.id.wifi_show_password_layout);
        wifiNameLayout = (LinearLayout) view.findViewById(R.id.wifi_network_name_layout);
        wifiPasswordLayout = (LinearLayout) view.findViewById(R.id.wifi_network_password_layout);
        hiddenSecurityTypeLayout = (LinearLayout) view.findViewById(R.id.wifi_network_security_type_layout);
        wifiExpandListView = (ListView) view.findViewById(R.id.wifi_ListView);
        addNetWorkRootLayout = (RelativeLayout) view.findViewById(R.id.add_network_root_layout);
        chooseWifiName = (BrownieTextView) view.findViewById(R.id.add_network_choose_wifi_body);
        security_type_expand = (RelativeLayout) view.findViewById(R.id.select_security_type);
        //to used in watcher to enable confirm button
        chooseWifiName.addTextChangedListener(textWatcher);
        securityTypeBody = (BrownieTextView) view.findViewById(R.id.security_type_body);
        otherWiFiName = (BrownieEditText) view.findViewById(R.id.add_network_name);
        //to used in watcher to enable confirm button
        otherWiFiName.addTextChangedListener(textWatcher);
        //to used in watcher to enable confirm button
        wifiPassword.addTextChangedListener(textWatcher);
        showPasswordIcon = (ImageView) view.findViewById(R.id.view_password_icon);
        // The confirm button and the keyboard Done action share onConfirmButtonClick.
        addNetWorkConfirm = (BrownieButton) view.findViewById(R.id.add_network_confirm);
        addNetWorkConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmButtonClick();
            }
        });
        chooseWifiExpandIcon = (ImageView) view.findViewById(R.id.choose_wifi_expand_icon);
        // Tapping the chosen-network row toggles the list: it opens when hidden, and when open it
        // closes and brings the keyboard up for the password.
        view.findViewById(R.id.add_network_choose_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiExpandListView.getVisibility() == View.GONE) {
                    wifiListExpand();
                } else {
                    wifiListCollapse();
                    showKeyboard(wifiPassword);
                }
            }
        });

        // setOnClickListener replaces the listener set just above, and this one has the same
        // toggle behaviour.
        view.findViewById(R.id.add_network_choose_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiExpandListView.getVisibility() == View.GONE) {
                    wifiListExpand();
                } else {
                    wifiListCollapse();
                    showKeyboard(wifiPassword);
                }
            }
        });

        //Show/Hide Password for WiFi Network
        wifiShowPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAndHidePassword();
            }
        });

        view.findViewById(R.id.view_password_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAndHidePassword();
            }
        });

        // Picking a network updates the chosen name and shows the fields that the choice needs,
        // then closes the list and re-checks the confirm button.
        wifiExpandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes wifiNetworkList directly, the same list the adapter was
                // created from in updateWifiNetworkList.
                selectedWifi = wifiNetworkList.get(position);
                // Clears the password only when the pick differs from the shown SSID, ignoring
                // case, so re-selecting the same network keeps what was typed.
                if (!chooseWifiName.getText().toString().equalsIgnoreCase(selectedWifi.getSsid())) {
                    //To clear password field once the user select diffent SSID
                    wifiPassword.setText("");
                }
                chooseWifiName.setText(selectedWifi.getSsid());
                chooseWifiName.setTextColor(ContextCompat.getColor(activity, R.color.white));
                //Checking wifi password can hidden
                if (chooseWifiName.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_other_network))) {
                    // The "other network" choice reveals the name and security-type sections and
                    // clears both fields, with the keyboard on the name field; the password row
                    // waits for a security type to be chosen.
                    wifiNameLayout.setVisibility(View.VISIBLE);
                    wifiPasswordLayout.setVisibility(View.GONE);
                    hiddenSecurityTypeLayout.setVisibility(View.VISIBLE);
                    wifiPassword.setText("");
                    otherWiFiName.setText("");
                    showKeyboard(otherWiFiName);
                } else {
                    // Same rule as in updateWifiNetworkList: the password row appears unless the
                    // encryption list is empty or exactly ["WPS"].
                    if (selectedWifi.getEncryption().size() > 0) {
                        if (selectedWifi.getEncryption().size() == 0 || ((selectedWifi.getEncryption().size() == 1) && selectedWifi.getEncryption().get(0).equalsIgnoreCase("WPS"))) {
                            wifiPasswordLayout.setVisibility(View.GONE);
                        } else {
                            wifiPasswordLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        wifiPasswordLayout.setVisibility(View.GONE);
                    }
                    if (wifiPasswordLayout.getVisibility() == View.VISIBLE) {
                        showKeyboard(wifiPassword);
                    }
                    // Listed networks never use the manual name and security sections, so both are
                    // hidden.
                    wifiNameLayout.setVisibility(View.GONE);
                    hiddenSecurityTypeLayout.setVisibility(View.GONE);
                }
                wifiListCollapse();
                // Runs after all visibility and text changes, so the button state reflects the
                // final form.
                enableOrDiableConfirmButton();
            }
        });

        // Runs on every layout pass and resizes the root to the visible window frame, so the form
        // stays above an open keyboard.
        addNetWorkRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                addNetWorkRootLayout.getWindowVisibleDisplayFrame(r);

                // For example, a root view 1920 pixels high with a visible frame from 0 to 1100
                // gives a difference of 820, and the root is then set to 1100 pixels high.
                int heightDiff = addNetWorkRootLayout.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 0) { // visible frame is shorter than the root view, fit the layout to it
                    int mActionBarHeight = r.bottom - r.top;
                    _rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mActionBarHeight);
                } else {
                    _rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                }
                // New layout params are built and applied on every pass, even when the height has
                // not changed.
                addNetWorkRootLayout.setLayoutParams(_rootLayoutParams);
            }
        });

        // The first scan starts before the security menu views below are bound; its result arrives
        // only after the one-second delay, through onEventReceived.
        showProgress("");
        retrieveWiFiList();

        //Security Type
        security_type_expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the security menu closes the WiFi list and hides any keyboard opened
                // here; the current security name is passed to the adapter so that the matching
                // row can be marked.
                if (settingSecuirtyMenuListView.getVisibility() == View.GONE) {
                    wifiListCollapse();
                    securityTypeAdapter.currentSelectedSecurityName(securityTypeBody.getText().toString());
                    settingSecuirtyMenuListView.setVisibility(View.VISIBLE);
                    security_type_expand.setVisibility(View.GONE);
                    securityTypeAdapter.notifyDataSetChanged();
                    hidKeyboard();
                } else {
                    settingSecuirtyMenuListView.setVisibility(View.GONE);
                    security_type_expand.setVisibility(View.VISIBLE);
                }
            }
        });

        // Menu entries come from a string-array resource; item positions index this array
        // directly.
        settingMenuNames = activity.getResources().getStringArray(R.array.WIFI_SECURITY_TYPE);
        settingSecuirtyMenuListView = (ListView) view.findViewById(R.id.security_type);
        securityTypeAdapter = new SecurityTypeAdapter(activity, settingMenuNames);
        settingSecuirtyMenuListView.setAdapter(securityTypeAdapter);

        // Picking a security type sets the label and closes the menu. The Open type clears and
        // hides the password; any other type shows the password field and the keyboard.
        settingSecuirtyMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                securityTypeName = settingMenuNames[position];
                securityTypeBody.setText(securityTypeName);
                settingSecuirtyMenuListView.setVisibility(View.GONE);
                security_type_expand.setVisibility(View.VISIBLE);
                //Checking wifi password can hidden
                if (securityTypeName.equalsIgnoreCase(activity.getString(R.string.add_network_open_type))) {
                    // Clearing the password matters because the Open-network rule in
                    // enableOrDiableConfirmButton requires an empty password.
                    wifiPassword.setText("");
                    wifiPasswordLayout.setVisibility(View.GONE);
                } else {
                    wifiPasswordLayout.setVisibility(View.VISIBLE);
                    showKeyboard(wifiPassword);
                }
                enableOrDiableConfirmButton();
            }
        });

        titleBar = (TitleBar) view.findViewById(R.id.add_network_titlebar);
        titleBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightBlack));
        titleBar.setTitleColor(ContextCompat.getColor(activity, R.color.white));
        // A caller can override the title through the "AddNetworkTitle" argument; otherwise the
        // default string resource is used.
        if (getArguments() != null && getArguments().getString("AddNetworkTitle") != null) {
            titleBar.setTitle(getArguments().getString("AddNetworkTitle"));
        } else {
            titleBar.setTitle(R.string.add_network_title);
        }
        // Back is available from the start; onConfirmButtonClick removes it while a send is
        // pending, and the error and timeout paths restore it.
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        // The right slot starts without the refresh icon, which wifiListExpand adds only while the
        // list is open.
        titleBar.setRightResource(-1, onRightResourceClick);
        wifiPassword.setOnEditorActionListener(onEditorActionListener);
        // Focusing the password field closes the WiFi list if it is open.
        wifiPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (wifiExpandListView.getVisibility() == View.VISIBLE) {
                    wifiListCollapse();
                }
            }
        });
    }

    /**
     * Toggles between masked and plain text, swapping the eye icon to match.
     */
    private void showAndHidePassword() {
        if (isShowPassword) {
            showPasswordIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.hide_password_icon));
            isShowPassword = false;
            wifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            showPasswordIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.show_password_icon));
            isShowPassword = true;
            wifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Changing the transformation method moves the cursor, so it is placed back at the end of
        // the text.
        wifiPassword.setSelection(wifiPassword.getText().length());
    }

    /**
     * Must be set by the host before the delayed scan and before any confirm; both paths read this
     * field.
     */
    public void setBleManager(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public void onResume() {
        LAP.log(TAG, "onResume", activityName);
        super.onResume();
        // The session comes from the application context, so it is assigned here and not at attach
        // time.
        mSession = (Session) activity.getApplicationContext();
    }

    @Override
    public void onPause() {
        LAP.log(TAG, "onPause", activityName);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still showing when the fragment is destroyed.
        dismissProgress();
    }

    /**
     * Creates the dialog on first use, or after dismissProgress has dropped it. An empty text
     * string skips showText, so empty calls show a plain spinner.
     */
    private void showProgress(final String text) {
        if (brownieProgress == null) {
            brownieProgress = new BrownieProgress(getActivity());
        }
        if (!TextUtils.isEmpty(text)) {
            brownieProgress.showText(text);
        }
        brownieProgress.show();
    }

    /**
     * Dismisses only a dialog that is showing, and only then drops the reference so the next
     * showProgress builds a new one; a dialog that exists but is not showing is kept.
     */
    private void dismissProgress() {
        if (brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
            brownieProgress = null;
        }
    }


    /**
     * Method to set enable for confirm button
     */
    private void confirmButtonEnable() {
        // Enabled and disabled states also swap the background: a drawable when enabled, a flat
        // colour when disabled.
        addNetWorkConfirm.setEnabled(true);
        addNetWorkConfirm.setBackground(ContextCompat.getDrawable(activity, R.drawable.white_button_background));
    }

    /**
     * Method to set disable for confirm button
     */
    private void confirmButtonDisable() {
        addNetWorkConfirm.setEnabled(false);
        addNetWorkConfirm.setBackgroundColor(ContextCompat.getColor(activity, R.color.opaqueWhite));
    }

    /**
     * Method to call onclick confirm button.
     * It builds the chosen network and sends it to the bridge over BLE.
     */
    private void onConfirmButtonClick() {
        // Passes -1 for the left resource while the send is in progress, and shows progress with
        // the set-WiFi message; onBleSetWiFi puts the back icon back on error or timeout.
        titleBar.setLeftResource(-1, onLeftResourceClick);
        showProgress(getString(R.string.add_network_set_wifi));
        // The confirm button stays hidden until a set-WiFi or scan event makes it visible again.
        addNetWorkConfirm.setVisibility(View.GONE);
        // Masks the password again before sending, if it was shown.
        if (isShowPassword) {
            showAndHidePassword();
        }
        hidKeyboard();
        // Stores the typed password on the chosen network, because the listed-network branch below
        // reads it back from there.
        selectedWifi.setPassword(wifiPassword.getText().toString());
        // The send runs on a new thread; a Bluetooth exception there goes through
        // showBleErrorEvent, and success or failure from the bridge comes back as a
        // BLE_SET_WIFI_NW event.
        new Thread(new Runnable() {
            public void run() {
                try {
                    WifiNetwork selectedWifiNetwork = new WifiNetwork();
                    List<String> encryptions = new ArrayList<>();
                    // For "other network", the SSID comes from the name field and the one
                    // encryption entry is the picked security type, for example ("Cabin", "WPA2").
                    if (chooseWifiName.getText().toString().equalsIgnoreCase(activity.getString(R.string.add_other_network))) {
                        selectedWifiNetwork.setPassword(wifiPassword.getText().toString());
                        selectedWifiNetwork.setSsid(otherWiFiName.getText().toString());
                        encryptions.add(securityTypeName);
                    } else {
                        // A listed network sends only its SSID when the encryption list is empty
                        // or exactly ["WPS"], with an empty encryption list.
                        if (selectedWifi.getEncryption().size() > 0) {
                            if ((selectedWifi.getEncryption().size() == 1) && selectedWifi.getEncryption().get(0).equalsIgnoreCase("WPS")) {
                                selectedWifiNetwork.setSsid(selectedWifi.getSsid());
                            } else {
                                // Removes every "WPS" entry from the chosen network's own
                                // encryption list, then sends the first remaining one; for example
                                // ["WPS", "WPA2"] becomes ["WPA2"] and "WPA2" is sent with the
                                // password.
                                Iterator<String> securityIterator = selectedWifi.getEncryption().iterator();
                                while (securityIterator.hasNext()) {
                                    if (securityIterator.next().equalsIgnoreCase("WPS")) {
                                        securityIterator.remove();
                                    }
                                }
                                selectedWifiNetwork.setPassword(selectedWifi.getPassword());
                                selectedWifiNetwork.setSsid(selectedWifi.getSsid());
                                encryptions.add(selectedWifi.getEncryption().get(0));
                            }
                        } else {
                            selectedWifiNetwork.setSsid(selectedWifi.getSsid());
                        }
                    }
                    // Every branch ends here, so the network always carries a list, empty for open
                    // or WPS-only networks.
                    selectedWifiNetwork.setEncryption(encryptions);
                    bleManager.setWifiNetwork(selectedWifiNetwork);
                } catch (BleTransportNotInstantiatedException | BrownieBluetoothException e) {
                    e.printStackTrace();
                    showBleErrorEvent();
                }
            }
        }).start();
    }

    /**
     * Method to dismiss the set wifi progress
     */
    public void removeSetWifiTimeout() {
        dismissProgress();
    }

}
