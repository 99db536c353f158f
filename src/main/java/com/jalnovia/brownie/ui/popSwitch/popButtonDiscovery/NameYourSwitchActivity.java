/*
 * Lets the user name one button, identified by the MAC address and colour code passed through
 * getStartIntent, and sends that name to the ConfigManager. onCreate themes every view from the
 * colour code, keeps the entry upper-case and limited by NAME_MAX_LENGTH, and shows the next
 * button only while the trimmed text is non-empty. Tapping next or the keyboard's Done key calls
 * updateButtonName, which rejects names already used by other buttons, shows progress and arms a
 * timeout before asking for the rename. The rename reply or the timeout then reaches
 * onEventReceived, and navigateToNext picks the check-wifi screen, device discovery or the
 * dashboard.
 */
package com.jalnovia.brownie.ui.popSwitch.popButtonDiscovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.discoveryDevice.CheckDeviceWifi;
import com.jalnovia.brownie.ui.discoveryDevice.DeviceDiscoveryActivity;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;

import logi.BrownieButton;
import logi.BrownieEditText;
import logi.BrownieProgress;
import logi.BrownieTheme;
import logi.BrownieToast;

public class NameYourSwitchActivity extends BrownieActivity {

    /**
     * Used to build the input filters for the name field in onCreate.
     */
    private static final int NAME_MAX_LENGTH = 18;

    private RelativeLayout containerView;
    private RelativeLayout popNameLayout;
    private BrownieProgress brownieProgress;

    private RelativeLayout nxtBtnLayout;
    private BrownieButton nxtBtn = null;

    /**
     * Rebuilt on every global layout pass and applied to containerView, so the container height
     * follows the keyboard.
     */
    private FrameLayout.LayoutParams _rootLayoutParams;

    private BrownieEditText popNameEditView;

    private BrownieTheme.Theme theme;

    /**
     * Created with the activity on the main thread, so the timeout runnable runs there and
     * removeCallbacks in onEventReceived can cancel it.
     */
    private Handler handler = new Handler();
    private ConfigManager configManager;
    private NetworkMonitor networkMonitor;
    /**
     * Kept in a field so the dialog's own callback can dismiss it.
     */
    private BrownieDialog buttonNameAlreadyExistDialog;

    private String buttonMACAddress;
    private int buttonColorCode;

    /**
     * getStartIntent writes these extras and onCreate reads them back, so both sides must use the
     * same keys.
     */
    private static final String SWITCH_MAC_ADDR = "mac";
    private static final String SWITCH_COLOR = "Color";


    public NameYourSwitchActivity() {
    }

    // Fires a "no response" app config event if renaming takes too long
    private Runnable appConfigTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            configManager.sendEvent(EventManager.APP_CONFIG_CHANGE_TIME_OUT, EventManager.EVENT_TIMEOUT);
        }
    };

    /**
     * The int colour is boxed into an Integer extra, which is why onCreate can read it back with
     * getSerializable and a cast.
     */
    public static Intent getStartIntent(Context context, final String buttonMACAddr, final int buttonColorCode) {
        Intent naming = new Intent(context, NameYourSwitchActivity.class);
        naming.putExtra(SWITCH_MAC_ADDR, buttonMACAddr);
        naming.putExtra(SWITCH_COLOR, buttonColorCode);
        return naming;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brownieProgress = new BrownieProgress(this);
        setContentView(R.layout.button_name_fragment);

        containerView = findViewById(R.id.name_pop_parent);

        popNameLayout = findViewById(R.id.name_pop_name_layout);
        nxtBtnLayout = findViewById(R.id.footer_layout);
        nxtBtn = findViewById(R.id.footer);
        popNameEditView = findViewById(R.id.enter_name);

        popNameEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed check hides the next button for blank input; for example, typing
                // three spaces leaves the next button invisible.
                if (TextUtils.isEmpty(popNameEditView.getText().toString().trim()) ||
                        s.length() <= 0) {
                    nxtBtnLayout.setVisibility(View.INVISIBLE);
                } else {
                    nxtBtnLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras, buttonColorCode stays 0 and buttonMACAddress stays null, and the theme
        // is then looked up for colour 0.
        if (extras != null) {
            buttonColorCode = (Integer) extras.getSerializable(SWITCH_COLOR);
            buttonMACAddress = extras.getString(SWITCH_MAC_ADDR);
        }

        theme = BrownieTheme.getTheme(buttonColorCode);
        popNameEditView.setTheme(theme.isLightTheme());

        containerView.setBackgroundColor(ContextCompat.getColor(this, theme.getBgColor()));
        popNameLayout.setBackgroundColor(ContextCompat.getColor(this, theme.getBgColor()));
        configManager = ApplicationManager.getInstance().getConfigManager();
        ImageView btnImage = findViewById(R.id.pop_button_image);
        btnImage.setImageResource(BrownieTheme.getButtonResID(buttonColorCode));
        popNameEditView.setTextColor(ContextCompat.getColor(this, theme.getFontColor()));

        nxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButtonName();
            }
        });

        titleBar.setTitle(R.string.name_your_pop).setBackgroundRes(theme.getBgColor());
        titleBar.setTitleColor(ContextCompat.getColor(this, theme.getFontColor()));

        // Runs on every layout pass. It compares the root view's height with the visible window
        // frame to tell whether the keyboard is covering part of the screen.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                containerView.getWindowVisibleDisplayFrame(r);
                int heightDiff = containerView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 0) {
                    // Part of the window is covered, shrink the container to the visible area
                    int keyBoardHeight = r.bottom - r.top - Utils.dpToPixels(48);
                    _rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
                } else {
                    _rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                containerView.setLayoutParams(_rootLayoutParams);
            }
        });

        popNameEditView.setKeyboardAlwaysVisible(true);
        popNameEditView.setClearable(true);
        popNameEditView.setOnEditorActionListener(onNameChangeListener);
        popNameEditView.setFilters(Utils.getMaxLength(NAME_MAX_LENGTH));

        networkMonitor = NetworkMonitor.getInstance(getApplicationContext());
        // Added after the visibility watcher, so both watchers see every edit.
        popNameEditView.addTextChangedListener(upperCaseTextWatcher);
    }

    /**
     * Shared by the next button and the Done key, so both submit in the same way.
     */
    private void updateButtonName() {

        String homeName = popNameEditView.getText().toString().trim();
        if (homeName.length() > 0) {
            if (checkButtonNameAlreadyExists(homeName)) {
                showButtonNameAlreadyExitDialog();
            } else {
                // Hiding next while the request runs stops a second tap from sending the rename
                // again.
                nxtBtnLayout.setVisibility(View.INVISIBLE);
                brownieProgress.show();

                // The timeout is armed before renameButton. That way, even a reply delivered
                // during the call finds the runnable and removes it in onEventReceived.
                handler.postDelayed(appConfigTimeOutRunnable, AppConstant.APP_CONFIG_CHANGE_TIMEOUT);
                configManager.renameButton(buttonMACAddress, homeName);
            }
        } else {
            // Reached when the field held only spaces; clearing it resets the field to empty.
            nxtBtnLayout.setVisibility(View.INVISIBLE);
            popNameEditView.setText("");
        }
    }

    private void showDashboard() {

        Intent dashIntent = new Intent(this, DashBoardActivity.class);
        // CLEAR_TOP removes any activities above an existing dashboard in the task, and finish
        // drops this screen as well.
        dashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dashIntent);
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Posted on the view's queue with a 100 ms delay, so focus and the keyboard request run
        // after resume completes.
        popNameEditView.postDelayed(new ShowKeyboard(), 100);
    }

    private class ShowKeyboard implements Runnable {
        @Override
        public void run() {
            // This must come first, because hideKeyboard turns off focusable-in-touch-mode and
            // requestFocus would otherwise not take focus from touch.
            popNameEditView.setFocusableInTouchMode(true);
            popNameEditView.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(popNameEditView, 0);
        }
    }

    private final TextView.OnEditorActionListener onNameChangeListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action submits. Returning true marks it handled, and any other action
            // falls through to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateButtonName();
                return true;
            }
            return false;
        }
    };


    @Override
    public void onEventReceived(short event, short eventStatus, Request
            request, Response response, Exception e) {
        // For a rename reply, progress is dismissed and the pending timeout is cancelled before
        // the status is checked.
        if (event == EventManager.HTTP_START_BUTTON_RENAME) {
            brownieProgress.dismiss();
            handler.removeCallbacks(appConfigTimeOutRunnable);
            // A non-error status navigates only when it is COMPLETED; any other non-error status
            // leaves the user on this screen.
            if (response != null && response.getEventStatus() != EventManager.EVENT_ERROR) {
                if (response.getEventStatus() == EventManager.EVENT_COMPLETED) {
                    navigateToNext();
                }
            } else {
                // A null response or an error still moves the flow on, and only a debug toast
                // reports the failure.
                navigateToNext();
                BrownieToast.showDebugToast(NameYourSwitchActivity.this,
                        "Button Naming Failed", Toast.LENGTH_LONG);
            }

        } else if (event == EventManager.APP_CONFIG_CHANGE_TIME_OUT) {
            brownieProgress.dismiss();
            navigateToNext();
        }
    }

    private void navigateToNext() {
        AppPreference appPreference = ApplicationManager.getInstance().getAppPreference();
        // The first-run branch needs exactly one button, no gateways (null or empty) and no
        // "check_wifi" preference. Setting the preference sends later visits in the same state to
        // the second branch instead.
        if (!appPreference.hasPreference("check_wifi") &&
                configManager.getAllButtons().size() == 1 &&
                (configManager.getAppDataModerator().getGateways() == null
                        || (configManager.getAppDataModerator().getGateways() != null
                        && configManager.getAppDataModerator().getGateways().size() == 0))) {
            appPreference.setPreference("check_wifi", "y");
            showCheckWifi();
        } else if (configManager.getAllButtons().size() == 1 &&
                (configManager.getAppDataModerator().getGateways() == null ||
                        (configManager.getAppDataModerator().getGateways() != null &&
                                configManager.getAppDataModerator().getGateways().size() == 0))) {
            // With exactly one button and no gateways: a network with Wi-Fi on opens discovery, a
            // network without Wi-Fi shows the enable-Wi-Fi dialog and stays here, and no network
            // goes to the dashboard.
            if (networkMonitor.isNetworkAvailable()) {
                if (networkMonitor.isWifiEnable()) {
                    showDeviceDiscovery();
                } else {
                    UiUtils.showEnableWiFiDialog(this);
                }
            } else {
                showDashboard();
            }
        } else {
            showDashboard();
        }

        // Dismissed again here so every path leaves the progress indicator closed, including the
        // enable-Wi-Fi dialog path, which does not leave the activity.
        brownieProgress.dismiss();
    }

    private void showCheckWifi() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        //noinspection WrongConstant
        startActivity(CheckDeviceWifi.getStartIntent(getApplicationContext(), buttonColorCode));
        finish();
    }

    private void showDeviceDiscovery() {
        Intent devDis = new Intent(NameYourSwitchActivity.this, DeviceDiscoveryActivity.class);
        // Marks the discovery screen as being opened from this scanning flow.
        devDis.putExtra("ScanningFlow", true);
        devDis.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(devDis);
        finish();
    }

    /**
     * Compares names without regard to case and skips null entries, entries without a name and the
     * button with this screen's own MAC. For example, with buttons A named "KITCHEN" and B named
     * "HALL" and this screen on A, "hall" returns true and "kitchen" returns false.
     */
    private boolean checkButtonNameAlreadyExists(String buttonName) {
        boolean isAlreadyExists = false;
        ArrayList<PopButton> pops = configManager.getAllButtons();

        // An empty list returns false, so the first named button always passes.
        if (pops.size() > 0) {
            for (PopButton pb : pops) {
                if (pb != null && !buttonMACAddress.equalsIgnoreCase(pb.getMACAddress())
                        && pb.getName() != null) {
                    if (pb.getName().equalsIgnoreCase(buttonName)) {
                        isAlreadyExists = true;
                        break;
                    }
                }
            }
        }

        return isAlreadyExists;
    }

    private void hideKeyboard() {

        View view = getCurrentFocus();
        // Focus-in-touch-mode is switched off here, and ShowKeyboard switches it back on before
        // requesting focus again.
        if (view != null && view.hasFocus()) {
            popNameEditView.setFocusableInTouchMode(false);
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showButtonNameAlreadyExitDialog() {
        String srtAlName = getString(R.string.pop_control_inactive_name);
        // The resource string is only a fallback for when the field reports null text.
        if (popNameEditView.getText() != null) {
            srtAlName = popNameEditView.getText().toString();
        }

        // The name is upper-cased to match how the field displays it.
        String buttonNameAlreadyExist =
                getString(R.string.button_name_already_exists, srtAlName.toUpperCase());
        Spanned buttonNameSpanned = UiUtils.getSpannedText(buttonNameAlreadyExist);
        // The keyboard is hidden before the dialog appears. Request code 1 brings it back 100 ms
        // later, and every code dismisses the dialog.
        hideKeyboard();
        buttonNameAlreadyExistDialog = new BrownieDialog(NameYourSwitchActivity.this,
                new IDialogCallBack() {
                    @Override
                    public void triggerAction(int requestCode) {
                        if (requestCode == 1) {
                            popNameEditView.postDelayed(new ShowKeyboard(), 100);
                        }
                        buttonNameAlreadyExistDialog.dismiss();
                    }
                });
        buttonNameAlreadyExistDialog.setHeader(getString(R.string.string_hmm)).setBody(buttonNameSpanned).setRightAction(R.string.pair_bridge_got_it);
        buttonNameAlreadyExistDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 9 with RESULT_OK is handled, and only troubleshoot action 2 leads to
        // the dashboard; a missing extra reads as 0 and does nothing.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            int opType = data.getIntExtra("troubleshootaction", 0);

            if (opType == 2) {
                showDashboard();
            }
        }
    }

    TextWatcher upperCaseTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // setText fires this watcher again. On that second pass the text is already
            // upper-case, so the check stops further rewrites.
            if (!text.equals(text.toUpperCase())) {
                popNameEditView.setText(text.toUpperCase());
            }
            // The cursor is moved to the end after every edit, including the rewrite, so typing
            // continues after the last character.
            popNameEditView.setSelection(popNameEditView.getText().length());
        }
    };

}
