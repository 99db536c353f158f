/*
 * Runs a firmware update of one button through the bridges and reports the outcome to the calling
 * screen. It asks ConfigManager to start the update, then on each config-change event reads every
 * bridge's connection and update-mode values to step currentUpdateMode from ready to listen to
 * provision, and flips screens to match. One shared onTimeout runnable on timeoutHandler calls
 * onFailure; it is re-armed whenever a new screen shows or progress rises. In the end the button's
 * reported firmware is compared with the expected version, and failure or a low battery opens an
 * error screen whose result decides whether to retry or finish.
 */
package com.jalnovia.brownie.ui.popSwitch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.popSwitch.troubleshoot.SwitchFWUpdateError;
import com.jalnovia.brownie.util.Utils;

import java.util.Map;

import logi.BrownieButton;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.BrownieToast;

import org.json.JSONException;
import org.json.JSONObject;

public class PopSwitchFWUpdateActivity extends BrownieActivity {
    /**
     * The first three values are the steps of currentUpdateMode; the last two are result codes
     * passed to setResult for the caller.
     */
    public static final int BUTTON_READY_MODE = 0;
    public static final int BUTTON_LISTEN_MODE = 1;
    public static final int BUTTON_PROVISION_MODE = 2;
    public static final int POP_SWITCH_UPDATE_SUCCESS = 3;
    public static final int POP_SWITCH_UPDATE_FAILURE = 4;


    private static String TAG = "PopSwitchFWUpdateAct";
    /**
     * Screen ids double as ViewFlipper child indices, because setScreen passes them straight to
     * setDisplayedChild.
     */
    private static final byte CONNECT_SWITCH_SCRN = 2;
    private static final byte PRESS_SWITCH_INST_SCRN = 1;
    private static final byte GETTING_STARTED_SCREEN = 0;
    private ViewFlipper mviewflipper;
    private ConfigManager configManager;

    /**
     * Holds at most the onTimeout runnable; every path that ends or pauses the flow removes it so
     * onFailure cannot fire late.
     */
    private Handler timeoutHandler = new Handler();
    private String buttonMACAddr = null;
    private String buttonFW = null;
    private String btnKey = null;
    private String btnName;
    private int btnPosition;
    private BrownieButton cancelButton;
    private Runnable onTimeout;
    private boolean isActionCanceled;
    /**
     * Starts at -1 so the first setScreen call is never skipped as a repeat.
     */
    private byte prevScreen = -1;
    /**
     * True only when at least one button is configured; it gates both the close buttons and back
     * press, and is cleared once provisioning starts.
     */
    private boolean canShowCancel;
    private BrownieProgress brownieProgress;
    private BrownieTextView progressUpdateView;
    private int currentUpdateMode;
    /**
     * Update-mode values from 2 up to 7 count as provisioning with no progress to show; from 8 up
     * they are shown as a percentage.
     */
    private int FW_UPDATE_THRESHOLD = 8;

    Handler uiProgressUpdate = new Handler();
    /**
     * Highest progress value shown so far; progress text only moves forward.
     */
    private int mPreviousUpdateValue;
    /**
     * The flag is set by any bridge scan that sees -1; the second flag keeps the low-battery
     * screen from opening twice.
     */
    private boolean isBatteryLowDetected = false, lowBatteryScreenVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        // When a restart is needed, the splash screen takes over and the method returns before any
        // layout or update starts.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }

        setContentView(R.layout.button_update_flow);

        progressUpdateView = findViewById(R.id.brownie_progress_text);
        mviewflipper = findViewById(R.id.addSwitchFlipper);
        configManager = ApplicationManager.getInstance().getConfigManager();
        canShowCancel = (configManager.getAllButtons() != null && configManager.getAllButtons().size() > 0);


        // With no extras, the MAC, version, name and key stay null and the position stays 0, and
        // the update is still started with them.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            buttonMACAddr = bundle.getString("macTOUPDATE");
            buttonFW = bundle.getString("switch_fw");
            btnName = bundle.getString("switch_name");
            btnKey = bundle.getString("Switch_key");
            btnPosition = bundle.getInt("Switch_position");
        }


        // Also called again when the user picks retry on the failure screen.
        initiateFWUpdate();
    }


    private void initiateFWUpdate() {
        // Must run before setScreen, because setScreen arms the timeout with the onTimeout
        // runnable that this call creates.
        startButtonUpdate();
        // Resetting prevScreen lets a retry show the first screen again even if it was the last
        // one shown; progress also restarts from 0.
        prevScreen = -1;
        mPreviousUpdateValue = 0;
        setScreen(GETTING_STARTED_SCREEN);

        // Determine whether the button is available or not.
        for (Bridge bridge : configManager.getAllBridge()) {
            // Disconnected bridges are only logged and skipped; the first connected bridge already
            // out of ready mode jumps straight to the press-switch screen.
            if (bridge.getStatus().getConnected() == 0) {
                LAP.error(TAG, "initiateFWUpdate", "E0020", "Button connected status 0");
                continue;
            }
            if (bridge.getStatus().getConnected() == 1 && bridge.getStatus().getUpdateButtonMode() != BUTTON_READY_MODE) {
                timeoutHandler.removeCallbacks(onTimeout);
                setScreen(PRESS_SWITCH_INST_SCRN);
                break;
            }
        }
        // Set to ready whichever screen was chosen, so the next config-change event runs the
        // listen-mode check; if the press-switch screen is already up, setScreen skips it as a
        // repeat.
        currentUpdateMode = BUTTON_READY_MODE;
    }

    /**
     * Repeated calls for the current screen return early, so frequent events do not keep re-arming
     * the timeout; each new screen arms its own limit of 60, 60 or 300 seconds.
     */
    private void setScreen(byte screenId) {
        if (prevScreen == screenId)
            return;

        prevScreen = screenId;
        switch (screenId) {
            case GETTING_STARTED_SCREEN:
                resetTimeout(60000L);
                // Each flipper child has its own close button, so cancelButton is fetched per
                // screen and cancelAction acts on the last one fetched.
                cancelButton = findViewById(R.id.closebtn_1);
                progressUpdateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                progressUpdateView.setVisibility(View.VISIBLE);
                progressUpdateView.setText(R.string.awesome_msg);
                enableCancelButton(cancelButton);
                break;
            case PRESS_SWITCH_INST_SCRN:
                resetTimeout(60000L);
                BrownieToast.showDebugToast(this, "BRIDGE IS IN BUTTON LISTENING MODE ", Toast.LENGTH_LONG);
                cancelButton = findViewById(R.id.closebtn_2);
                if (!TextUtils.isEmpty(btnName)) {
                    ((BrownieTextView) findViewById(R.id.button_disc_body)).setText(getString(R.string.button_discovery_instruction_with_btn_name, btnName.toUpperCase()));
                } else {
                    ((BrownieTextView) findViewById(R.id.button_disc_body)).setText(getString(R.string.button_discovery_instruction));
                }
                enableCancelButton(cancelButton);
                break;
            case CONNECT_SWITCH_SCRN:
                resetTimeout(300000L);
                BrownieToast.showDebugToast(this, "BUTTON FOUND !!\nBRIDGE IS IN BUTTON PROVISIONING MODE", Toast.LENGTH_LONG);
                // Any earlier dialog, for example from a previous attempt, is dismissed before a
                // new one replaces the reference.
                if (brownieProgress != null && brownieProgress.isShowing()) {
                    brownieProgress.dismiss();
                }
                brownieProgress = new BrownieProgress(this);
                brownieProgress.showText(R.string.button_discovery_connecting);
                // From here on back press is ignored and enableCancelButton does nothing,
                // including on a later retry.
                canShowCancel = false;
                break;
        }
        if (screenId != GETTING_STARTED_SCREEN) {
            mviewflipper.setInAnimation(this, R.anim.slide_in_right);
            mviewflipper.setOutAnimation(this, R.anim.slide_out_left);
        }

        mviewflipper.setDisplayedChild(screenId);
    }

    /**
     * Does nothing when canShowCancel is false, so the button keeps whatever visibility the layout
     * gave it.
     */
    private void enableCancelButton(final BrownieButton cancelButton) {
        if (canShowCancel) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before cancelling so onEventReceived drops every later event, including
                    // the stop-update reply.
                    isActionCanceled = true;
                    LAP.log(TAG, "cancelButton.setOnClickListener", "BUTTON_PAIRING_CANCELLED");
                    cancelAction();
                    finish();
                }
            });
        }
    }

    // -- events ---
    private void startButtonUpdate() {

        onTimeout = new Runnable() {
            @Override
            public void run() {
                onFailure();
            }
        };
        // The bridge's reply comes back as HTTP_START_BUTTON_UPDATE in onEventReceived.
        configManager.startButtonUpdate(buttonMACAddr, btnKey);

    }

    // -- state ---

    @Override
    public void onBackPressed() {
        // While canShowCancel is false, back press is swallowed and the activity stays open.
        if (canShowCancel) {
            cancelAction();
            finish();
        }
    }

    // -- event handlers --
    @Override
    public void onEventReceived(final short eventId, final short eventStatus, final Request request, final Response response, Exception exception) {
        // After a user cancel, events are not handled here and are not passed to the base class.
        if (isActionCanceled) return;
        LAP.log(TAG, "onEventReceived", "event = %d, eventStatus = %d ,request = %s , response %s, Exception = %s",
                eventId, eventStatus, (request != null ? request.toString() : "request null"), (response != null ? response.toString() : "response null"),
                (exception != null ? exception.getLocalizedMessage() : "no Exception"));

        switch (eventId) {
 /* When performing the FW Update.*/
            case EventManager.HTTP_START_BUTTON_UPDATE: // start button update
                // An error reply ends the flow; a completed reply resets the step to ready and
                // posts a 60-second timeout.
                if (response != null && response.getEventStatus() == EventManager.EVENT_ERROR) {
                    onFailure();
                    LAP.log(TAG, "onEventReceived", "HTTP_START_BUTTON_UPDATE : Error is Setting Bridge in Discovery MODE");
                } else if (response != null && response.getEventStatus() == EventManager.EVENT_COMPLETED) {
                    currentUpdateMode = BUTTON_READY_MODE;
                    timeoutHandler.postDelayed(onTimeout, 60000L);
                }
                break;
            case EventManager.APP_CONFIG_CHANGE_COMPLETE: // notification check
                LAP.log(TAG, "onEventReceived", "currentUpdateMode=%d", currentUpdateMode);
                // Example: in ready mode, once every bridge is connected with mode at least 1, the
                // step becomes listen and the press-switch screen shows; a later event with any
                // bridge at mode 2 or more moves to provision and the connecting dialog; after
                // that, each event checks whether provisioning has finished.
                switch (currentUpdateMode) {
                    case BUTTON_READY_MODE:
                        checkBridgeListenMode();
                        LAP.log(TAG, "onEventReceived", "BUTTON_READY_MODE");

                        if (currentUpdateMode == BUTTON_LISTEN_MODE) {
                            setScreen(PRESS_SWITCH_INST_SCRN);
                        }
                        break;
                    case BUTTON_LISTEN_MODE:
                        checkBridgeProvisionMode();
                        LAP.log(TAG, "onEventReceived", "BUTTON_LISTEN_MODE");

                        if (currentUpdateMode == BUTTON_PROVISION_MODE) {
                            setScreen(CONNECT_SWITCH_SCRN);

                        }
                        break;
                    case BUTTON_PROVISION_MODE:
                        LAP.log(TAG, "onEventReceived", "BUTTON_PROVISION_MODE");

                        // brownieProgress exists here because provision mode is only reached
                        // through the connecting screen, which creates it.
                        if (isProvisionDone()) {
                            brownieProgress.dismiss();
                            checkButtonFWStatus();

                        }
                        break;
                }
                break;
            case EventManager.HTTP_STOP_BUTTON_UPDATE: // cancel button update
                if (response != null && response.getEventStatus() == EventManager.EVENT_COMPLETED) {
                    LAP.log(TAG, "onEventReceived", "BUTTON Discovery Cancelled success !!");
                    // Event subscription ends only after the bridge confirms the stop.
                    configManager.unSubscribeChildEvent();
                }
                break;
        }
        super.onEventReceived(eventId, eventStatus, request, response, exception);

        // Runs after the base class so a low-battery flag set by any scan during this event opens
        // the error screen once.
        if (isBatteryLowDetected && !lowBatteryScreenVisible) {
            onLowButtonBatteryDetection();
        }
    }

    /**
     * The button is looked up in the current list first, then in the old list; if it is in
     * neither, the update counts as failed.
     */
    private void checkButtonFWStatus() {

        String buttonFW1;
        if (configManager.getButton(buttonMACAddr) != null) {
            buttonFW1 = configManager.getButton(buttonMACAddr).getStatus().getFw();
        } else if (configManager.getOldButton(buttonMACAddr) != null) {
            buttonFW1 = configManager.getOldButton(buttonMACAddr).getStatus().getFw();
        } else {
            onFailure();
            return;

        }

        // A zero result from Utils.compareVersions (reported equals expected) is success; any
        // other result is failure.
        if (Utils.compareVersions(buttonFW1, buttonFW) == 0) {
            onSuccess();
        } else {
            onFailure();
        }
    }

    /**
     * Returns true only when no bridge reports -1 or any value of 2 or more. Example: modes {0, 1}
     * give true; {5} gives false with no progress shown; {42} gives false and, if 42 beats the
     * previous value, shows "42%" and re-arms the timeout for 180 seconds. It stops at the first
     * bridge that reports -1 or a value of at least 8.
     */
    private boolean isProvisionDone() {
        boolean readyToUsePop = true;
        for (final Map.Entry<String, Bridge> entry : configManager.getAppDataModerator().getBridges().entrySet()) {
            final int modeValue = entry.getValue().getStatus().getUpdateButtonMode();
            // -1 signals a low button battery
            if (entry.getValue().getStatus().getUpdateButtonMode() == -1) {
                isBatteryLowDetected = true;
                return false;
            }
            if (modeValue >= 2) {
                readyToUsePop = false;
                if (modeValue < FW_UPDATE_THRESHOLD) continue;

                // The runnable compares the value captured now with mPreviousUpdateValue when it
                // runs, but the text it shows re-reads the bridge's current mode.
                uiProgressUpdate.post(new Runnable() {
                    @Override
                    public void run() {
                        LAP.log(TAG, "run", "mPreviousUpdateValue=%d; modeValue=%d", mPreviousUpdateValue, modeValue);

                        if (modeValue > mPreviousUpdateValue) {
                            resetTimeout(180000L);
                            mPreviousUpdateValue = modeValue;
                            brownieProgress.showText(entry.getValue().getStatus().getUpdateButtonMode() + "%");
                        }
                    }
                });
                LAP.log(TAG, "isButtonProvisionComplete", " %s is in AddButtonMode = %s", entry.getKey(), entry.getValue().getStatus().getUpdateButtonMode());
                return false;
            }
        }
        return readyToUsePop;
    }


    /**
     * Optimistically sets listen, then falls back to ready if any bridge is below mode 1 or not
     * connected; an empty map leaves listen. A -1 stops the scan with listen kept and the battery
     * flag set.
     */
    private void checkBridgeListenMode() {

        final Map<String, Bridge> bridgeHashMap = configManager.getAppDataModerator().getBridges();
        currentUpdateMode = BUTTON_LISTEN_MODE;
        for (Map.Entry<String, Bridge> entry : bridgeHashMap.entrySet()) {
            if (entry.getValue().getStatus().getUpdateButtonMode() == -1) {
                isBatteryLowDetected = true;
                break;
            }
            if (entry.getValue().getStatus().getUpdateButtonMode() < 1 || entry.getValue().getStatus().getConnected() != 1) {
                currentUpdateMode = BUTTON_READY_MODE;
                break;
            }
        }

    }

    /**
     * Stays in listen unless some bridge reports 2 or more before any bridge reports -1.
     */
    private void checkBridgeProvisionMode() {
        final Map<String, Bridge> bridgeHashMap = configManager.getAppDataModerator().getBridges();
        currentUpdateMode = BUTTON_LISTEN_MODE;
        for (Map.Entry<String, Bridge> entry : bridgeHashMap.entrySet()) {
            if (entry.getValue().getStatus().getUpdateButtonMode() == -1) {
                isBatteryLowDetected = true;
                break;
            }

            if (entry.getValue().getStatus().getUpdateButtonMode() >= 2) {
                currentUpdateMode = BUTTON_PROVISION_MODE;
                break;

            }
        }
    }

    /**
     * Removing first keeps this path from stacking a second pending timeout.
     */
    private void resetTimeout(long runAfterTime) {
        LAP.log(PopSwitchFWUpdateActivity.class.getName(), "resetTimeOut", "time reser to : " + runAfterTime);
        timeoutHandler.removeCallbacks(onTimeout);
        timeoutHandler.postDelayed(onTimeout, runAfterTime);
    }

    /**
     * The timeout is cleared and the bridge told to stop before the one-second delayed finish, so
     * onFailure cannot fire during the delay; the caller receives POP_SWITCH_UPDATE_SUCCESS with
     * the button position.
     */
    private void onSuccess() {
        JSONObject data = new JSONObject();
        try {
            data.put("MAC", buttonMACAddr);
            data.put("FWversion", buttonFW);
            data.put("isSuccess", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LAP.event(TAG, "onSuccess", getString(R.string.event_pop_switch_fw_update), data);
        timeoutHandler.removeCallbacks(onTimeout);
        configManager.stopButtonUpdate();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Switch_position", btnPosition);
                setResult(POP_SWITCH_UPDATE_SUCCESS, resultIntent);
                finish();
            }
        }, 1000);
    }

    /**
     * The activity is not finished; it stays below the error screen, opened with request code 2,
     * so that a retry can restart the flow here.
     */
    private void onFailure() {
        LAP.error(TAG, "onFailure", "E0024", "Button FW update failed");
        JSONObject data = new JSONObject();
        try {
            data.put("MAC", buttonMACAddr);
            data.put("FWversion", buttonFW);
            data.put("isSuccess", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LAP.event(TAG, "onFailure", getString(R.string.event_pop_switch_fw_update), data);
        BrownieToast.showDebugToast(this, "Button update failed", Toast.LENGTH_LONG);
        Intent failureIntent = SwitchFWUpdateError.getStartIntentForButtonName(getApplicationContext(), btnName);
        this.startActivityForResult(failureIntent, 2);
        // Stops the timeout and the bridge update so no further failure fires while the error
        // screen is shown.
        cancelAction();

    }

    private void onLowButtonBatteryDetection() {
        lowBatteryScreenVisible = true;
        LAP.error(TAG, "onLowButtonBatteryDetection", "E0023", "Button - LowBattery");
        BrownieToast.showDebugToast(this, "Button update failed", Toast.LENGTH_LONG);
        // Uses request code 1, which onActivityResult treats as the low-battery screen.
        Intent failureIntent = SwitchFWUpdateError.getStartIntentForBatteryLow(getApplicationContext(), true);
        this.startActivityForResult(failureIntent, 1);
        cancelAction();
    }

    /**
     * Receive the Intent result of the error screen started before
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // The request codes match those used by onFailure (2) and onLowButtonBatteryDetection (1).
        // Any result other than RESULT_OK, or an action the switches below do not handle, leaves
        // this activity open.
        switch (requestCode) {
            case 2: // update failure screen
                if (resultCode == RESULT_OK) {
                    int actionId = resultIntent.getIntExtra("troubleshootaction", 0);
                    switch (actionId) {
                        // Action 2 on the failure screen restarts the whole flow, while action 1
                        // returns POP_SWITCH_UPDATE_FAILURE with the position.
                        case 2:
                            initiateFWUpdate();
                            break;
                        case 1:
                            resultIntent.putExtra("Switch_position", btnPosition);
                            setResult(POP_SWITCH_UPDATE_FAILURE, resultIntent);
                            finish();
                            break;
                    }
                }
                break;
            case 1: // low battery screen
                if (resultCode == RESULT_OK) {
                    int actionId = resultIntent.getIntExtra("troubleshootaction", 0);
                    switch (actionId) {
                        // On the low-battery screen only action 2 is handled, and it returns
                        // POP_SWITCH_UPDATE_FAILURE with the position.
                        case 2:

                            resultIntent.putExtra("Switch_position", btnPosition);
                            setResult(POP_SWITCH_UPDATE_FAILURE, resultIntent);
                            finish();
                            break;


                    }
                }
                break;
        }
    }

    /**
     * Relies on cancelButton having been set by an earlier setScreen call.
     */
    private void cancelAction() {
        timeoutHandler.removeCallbacks(onTimeout);
        configManager.stopButtonUpdate();
        cancelButton.setClickable(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // During provisioning the timeout is dropped while paused; onResume then either finishes
        // the check or re-arms it.
        if (currentUpdateMode == BUTTON_PROVISION_MODE && timeoutHandler != null) {
            timeoutHandler.removeCallbacks(onTimeout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed so the runnable cannot call onFailure and open the error screen after the
        // activity is gone.
        timeoutHandler.removeCallbacks(onTimeout);
        if (brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If provisioning finished while paused, the firmware result is decided at once; otherwise
        // a fresh 180-second timeout starts.
        if (currentUpdateMode == BUTTON_PROVISION_MODE) {
            if (isProvisionDone()) {
                checkButtonFWStatus();
            } else {
                resetTimeout(180000L);
            }
        }
    }

    /**
     * Builds the start intent for this activity using the same extra keys that onCreate reads;
     * note that the constructor takes the position before the name.
     */
    public static class GetArgumentForIntent {
        String buttonId;
        String upgradeVersion;
        String buttonName;
        int updatePosition;
        String btnKey;

        public GetArgumentForIntent(String buttonId, String upgradeVersion, int updatePosition, String btName, String btnKey) {
            this.buttonId = buttonId;
            this.upgradeVersion = upgradeVersion;
            this.updatePosition = updatePosition;
            this.buttonName = btName;
            this.btnKey = btnKey;
        }

        public Intent getStartIntent(Context context) {
            Intent intent = new Intent(context, PopSwitchFWUpdateActivity.class);
            intent.putExtra("macTOUPDATE", buttonId);
            intent.putExtra("switch_fw", upgradeVersion);
            intent.putExtra("Switch_position", updatePosition);
            intent.putExtra("switch_name", buttonName);
            intent.putExtra("Switch_key", btnKey);

            return intent;
        }
    }
}
