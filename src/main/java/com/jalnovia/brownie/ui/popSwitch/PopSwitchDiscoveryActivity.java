/*
 * Runs the flow for adding a switch through a bridge, as a series of screens in a ViewFlipper. It
 * asks ConfigManager to start association, then reacts to events in onEventReceived: the
 * start-discovery response, last-event updates, discovered-button updates and config-change
 * completions. Shared flags (currScreen, isButtonInAssociationMode, isNewButtonDiscovered and the
 * dialog-visible flags) decide how each config change is read. One timeout Runnable on a Handler
 * is re-armed on each step and leads to onFailure. Success shows the themed switch and opens the
 * naming screen after 3 s; failure opens an error activity whose result can restart the flow or
 * return to the dashboard.
 */
package com.jalnovia.brownie.ui.popSwitch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.PopButton;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.popSwitch.popButtonDiscovery.NameYourSwitchActivity;
import com.jalnovia.brownie.ui.popSwitch.troubleshoot.SwitchAdditionError;
import com.jalnovia.brownie.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

import logi.BrownieButton;
import logi.BrownieImageView;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.BrownieTheme;
import logi.BrownieToast;

import org.json.JSONException;
import org.json.JSONObject;

public class PopSwitchDiscoveryActivity extends BrownieActivity {

  private static String TAG = PopSwitchDiscoveryActivity.class.getSimpleName();

  public static final String SWITCH_COLOR = "Color";
  public static final String SWITCH_MAC_ADDR = "mac";

  /**
   * These values are also child indices into the ViewFlipper, because setScreen passes them to
   * setDisplayedChild, so they must match the order of the children in the layout.
   */
  private static final byte GETTING_STARTED_SCREEN        = (byte)0;
  private static final byte PRESS_SWITCH_INST_SCRN        = (byte)1;
  private static final byte CONNECT_SWITCH_SCRN           = (byte)2;
  private static final byte CONNECT_SWITCH_LOCKED_SCREEN  = (byte)3;
  private static final byte SWITCH_SCRN_SUCCESS           = (byte)4;

  /**
   * Sent as "errorCode" in the failure analytics event; TIMEOUT is what onTimeout reports.
   */
  private static final int START_DISCOVERY_FAILURE            = 1;
  private static final int BUTTON_ADD_FAILED                  = 3;
  private static final int FIREBASE_BUTTON_DISCOVERED_FAIL    = 2;
  private static final int TIMEOUT                            = 0;


  private ConfigManager configManager;
  private ViewFlipper mviewflipper;
  private BrownieTextView discoveryTitle;
  private BrownieButton cancelButton;
  /**
   * True only when at least one button is already configured, so a user adding a first switch gets
   * no cancel button and no back exit; it is set false again on the connect screen.
   */
  private boolean canShowCancel;
  private ConfigManager.LastEventChangeListener mLastEventChangeListener;
  /**
   * Shared by the timeout and by the delayed UI steps; onDestroy clears everything still pending
   * on it.
   */
  private Handler  timeoutHandler = new Handler();
  /**
   * Kept as one instance so removeCallbacks can cancel the same Runnable that was posted.
   */
  private Runnable onTimeout = new Runnable() {
    @Override public void run() {
      onFailure(TIMEOUT);
    }
  };
  /**
   * Set from a discovered event, a last-event update or the eco dialog, and used for every later
   * config lookup and for analytics.
   */
  private String buttonMACAddr = null;
  private BrownieDialog brownieDialog;
  private BrownieProgress mBrownieProgress;
  private RelativeLayout discoveryParent;
  int buttonColorCode;
  /**
   * Once set, onEventReceived drops every event, including the call to the superclass.
   */
  private boolean isActionCanceled;
  /**
   * Switches APP_CONFIG_CHANGE_COMPLETE handling from choosing a screen by bridge mode to checking
   * the outcome of provisioning.
   */
  private boolean isButtonInAssociationMode = false;
  private boolean isLockDialogVisible = false;
  /**
   * -1 means no screen is shown; onSuccess sets it back to -1, which makes later config changes
   * return early.
   */
  private byte currScreen = -1;
  /**
   * Must be true for isNewButtonAdded to report success.
   */
  private boolean isNewButtonDiscovered = false;

  /**
   * While the restore or eco dialog is open, config-change outcome checks return early.
   */
  private boolean isRestoreDialogVisible = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    showTitleBar = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.button_discovery_flow);

    mviewflipper = findViewById(R.id.addSwitchFlipper);
    discoveryTitle = findViewById(R.id.brownie_progress_text);
    discoveryTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
    discoveryParent = findViewById(R.id.button_search_parent);
    configManager = ApplicationManager.getInstance().getConfigManager();
    // A null or empty button list means this is the first switch, so cancelling is turned off.
    canShowCancel = configManager.getAllButtons() != null && configManager.getAllButtons().size() > 0 ;
    initButtonAdd();

  }



  /**
   * Also used to retry from the error screen. Resetting currScreen to -1 first makes sure
   * setScreen does not skip the getting-started screen when it was the last one shown.
   */
  private void initButtonAdd() {
    currScreen = -1;
    setScreen(GETTING_STARTED_SCREEN);

    // After 300 ms, the first bridge that is connected with addButtonMode 1 moves the flow to the
    // press-switch screen. Disconnected bridges are only logged. This Runnable is not onTimeout,
    // so resetTimeout does not cancel it.
    timeoutHandler.postDelayed(new Runnable() {
      @Override public void run() {
        for (Bridge bridge : configManager.getAllBridge()) {
          LAP.log(TAG, "initButtonAdd", bridge.getName());
          if(bridge.getStatus().getConnected() == 1
              && bridge.getStatus().getAddButtonMode() == 1) {
            LAP.log(TAG, "initButtonAdd", bridge.getName() + " - addButtonMode is 1");
            setScreen(PRESS_SWITCH_INST_SCRN);
            return;
          }else if (bridge.getStatus().getConnected() == 0){
            LAP.error(TAG, "initButtonAdd", "E0020",
                "Bridge Connected state is 0. No of bridges" + configManager.getAllBridge()
                    .size());
          }
        }
      }
    }, 300);

    //Start button discovery
    startButtonAssociation();
  }

  /**
   * Does nothing for the screen already shown. The first three screens re-arm the 60 s timeout, so
   * the timer measures time on the current step: moving to the press-switch screen 40 s in gives a
   * fresh 60 s. The locked screen leaves the timer alone.
   */
  public void setScreen(byte screenType) {
    if (currScreen == screenType) {
      return;
    }
    currScreen = screenType;
    LAP.log(TAG, "initButtonAdd", "screenType :" + screenType);
    switch (screenType) {
      case GETTING_STARTED_SCREEN:
        resetTimeout(60 * 1000);
        // Each screen has its own close button; the field follows the current one so that
        // cancelAction and onSuccess act on the visible button.
        cancelButton = findViewById(R.id.closebtn_1);
        discoveryTitle.setVisibility(View.VISIBLE);
        discoveryTitle.setText(R.string.awesome_msg);
        enableCancelButton(cancelButton);
        break;
      case PRESS_SWITCH_INST_SCRN:
        resetTimeout(60 * 1000);
        BrownieToast.showDebugToast(this, "BRIDGE IS IN BUTTON LISTENING MODE ", Toast.LENGTH_LONG);
        cancelButton = findViewById(R.id.closebtn_2);
        enableCancelButton(cancelButton);
        break;
      case CONNECT_SWITCH_SCRN:
        resetTimeout(60 * 1000);
        BrownieToast.showDebugToast(this, "BUTTON FOUND !!\nBRIDGE IS IN BUTTON PROVISIONING MODE",
            Toast.LENGTH_LONG);
        discoveryTitle.setVisibility(View.VISIBLE);
        // Repointed so that onSuccess colours the connect screen's layout.
        discoveryParent = findViewById(R.id.button_search_parent_layout);
        // From here on, cancelling is off and onBackPressed does nothing.
        canShowCancel = false;
        break;

      case CONNECT_SWITCH_LOCKED_SCREEN:
        // Association has already been stopped by cancelAction, so OK only has to close the
        // activity.
        BrownieButton close = findViewById(R.id.lock_ok);
        close.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            finish();
          }
        });
        break;
      default:
        break;
    }
    // Slide animations are set only when leaving the first screen; setDisplayedChild then uses
    // whatever animations the flipper holds.
    if (screenType != GETTING_STARTED_SCREEN) {
      mviewflipper.setInAnimation(this, R.anim.slide_in_right);
      mviewflipper.setOutAnimation(this, R.anim.slide_out_left);
    }
    mviewflipper.setDisplayedChild(screenType);

  }

  /**
   * Wires the button only when canShowCancel is true. The click sets isActionCanceled before
   * stopping association, so events that arrive during the stop are ignored.
   */
  private void enableCancelButton(final BrownieButton cancelButton) {
    if (canShowCancel) {
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setClickable(true);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          isActionCanceled = true;
          LAP.log(TAG, "cancelButton.setOnClickListener", "BUTTON_PAIRING_CANCELLED");
          cancelAction();
          finish();
        }
      });
    }
  }

  private void startButtonAssociation() {
    configManager.startButtonAssociation();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * super.onBackPressed is never called, so back is ignored whenever cancelling is off.
   */
  @Override public void onBackPressed() {
    if (canShowCancel) {
      cancelAction();
      finish();
    }
  }

  /**
   * Dispatches events by type and then passes them to the superclass. The early returns here and
   * in the config-change branch skip that superclass call.
   */
  @Override public void onEventReceived(short eventType, short eventStatus, Request request,
      Response response, Exception e) {
    if (isActionCanceled) {
      return;
    }
    LAP.log(TAG, "onEventReceived",
        "event = %d, eventStatus = %d ,request = %s , response %s, Exception = %s",
        eventType, eventStatus, request != null ? request.toString() : "request null",
        response != null ?
            response.toString() :
            "response null", e != null ? e.getLocalizedMessage() : "no Exception");

    switch (eventType) {
      case EventManager.FIRE_BASE_LAST_EVENT:
        handleLastEventChanges(response);
        break;
      case EventManager.HTTP_START_BUTTON_DISCOVERY:
        if (response != null && response.getEventStatus() == EventManager.EVENT_COMPLETED) {
          // The 60 s timeout is armed again once the start-discovery response has status 1001.
          // Listening for events 4006 and 4003 starts at the same point.
          timeoutHandler.postDelayed(onTimeout, 60 * 1000);
          // Held in a field so that later calls can unsubscribe this same instance; it stays null
          // until discovery has started.
          mLastEventChangeListener =
              new ConfigManager.LastEventChangeListener(EventManager.FIRE_BASE_LAST_EVENT);
          configManager.subscribeLastEventChange(mLastEventChangeListener);
          configManager.subscribeChildForEvent(EventManager.FIRE_BASE_BUTTON_DISCOVERED);
          LAP.log(TAG, "onEventReceived", "HTTP_START_BUTTON_DISCOVERY : Started button discovery");
        } else if (response != null && response.getEventStatus() == EventManager.EVENT_ERROR) {
          onFailure(START_DISCOVERY_FAILURE);
          LAP.log(TAG, "onEventReceived", "HTTP_START_BUTTON_DISCOVERY : Error is Setting Bridge in Discovery MODE");
        }

        break;
      case EventManager.HTTP_STOP_BUTTON_DISCOVERY:
        if (response != null && response.getEventStatus() == EventManager.EVENT_COMPLETED) {
          LAP.log(TAG, "onEventReceived", "BUTTON Discovery Cancelled success !!");
          configManager.unSubscribeChildEvent();
          configManager.unSubscribeLastEventChange(mLastEventChangeListener);
        }
        break;
      case EventManager.FIRE_BASE_BUTTON_DISCOVERED:

        // Stays 0 when parsing fails. A payload without "state" still sets buttonMACAddr through
        // getString and then counts as state 0.
        int buttonState = 0;
        if (response != null && response.getEventStatus() == EventManager.EVENT_COMPLETED) {

          try {
            JSONObject object = new JSONObject((String) response.getExtra());
            buttonMACAddr = object.getString("data");
            buttonState = object.getInt("state");
            LAP.log(TAG, "OnEventReceived",
                "buttonMACAddr : " + buttonMACAddr + " state : " + buttonState + "respose :" + response.toString());
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
          // Any nonzero state subscribes again and waits for the next update. Only state 0 reaches
          // the inner branch, which stops last-event listening and marks the discovery so that
          // isNewButtonAdded can succeed.
          if (buttonState != 0) {
            configManager.subscribeChildForEvent(EventManager.FIRE_BASE_BUTTON_DISCOVERED);
          } else if (buttonState != 2) {
            if (buttonState == 0) {
              configManager.unSubscribeLastEventChange(mLastEventChangeListener);
              isNewButtonDiscovered = true;
            }
          }
        } else if (response != null && response.getEventStatus() == EventManager.EVENT_ERROR) {

          LAP.log(TAG, "OnEventReceived", "FIREBASE_BUTTON_DISCOVERED_FAIL");
          onFailure(FIREBASE_BUTTON_DISCOVERED_FAIL);
        }
        break;
      case EventManager.APP_CONFIG_CHANGE_COMPLETE:
        // Dismisses the progress shown after an eco update, whichever config change arrives first.
        dismissBrownieProgress();
        HashMap<String, Bridge> bridges = configManager.getAppDataModerator().getBridges();

        // Scans bridges in HashMap order, which is not defined. A connected bridge in mode 1 shows
        // the press-switch screen and the scan continues. A connected bridge in mode 2 enters
        // association mode and stops the scan. Mode 3 stops association and shows the locked
        // screen, whether or not the bridge is connected.
        if (!isButtonInAssociationMode) {

          for (Map.Entry<String, Bridge> entry : bridges.entrySet()) {
            if (entry.getValue().getStatus().getAddButtonMode() == 1
                && entry.getValue().getStatus().getConnected() == 1) {
              setScreen(PRESS_SWITCH_INST_SCRN);
              LAP.log(TAG, "OnEventReceived", " %s is in AddButtonMode = 1", entry.getKey());
            } else if (entry.getValue().getStatus().getAddButtonMode() == 2
                && entry.getValue().getStatus().getConnected() == 1) {
              isButtonInAssociationMode = true;
              setScreen(CONNECT_SWITCH_SCRN);
              LAP.log(TAG, "OnEventReceived", " %s is in AddButtonMode = 2", entry.getKey());
              break;
            } else if (entry.getValue().getStatus().getAddButtonMode() == 3) {
              BrownieToast.showDebugToast(this, "Your Button is Locked", Toast.LENGTH_LONG);
              cancelAction();
              setScreen(CONNECT_SWITCH_LOCKED_SCREEN);
              break;
            }
          }
        } else {
          // 0 means no bridge is still in mode 2 or higher, so provisioning has ended; 3 means
          // locked. A result of 2 does nothing and waits for the next change.
          int buttonProvisionState = getButtonProvisionState();
          if (buttonProvisionState == 0 &&
              currScreen != CONNECT_SWITCH_LOCKED_SCREEN) {
            // Open dialogs, the reset screen after onSuccess and the lock dialog all end handling
            // here.
            if (isRestoreDialogVisible) {
              return;
            } else {
              if (currScreen == -1) {
                return;
              }
              if (isLockDialogVisible) {
                return;
              }
              // Checks in order: a newly discovered button that is now in the config means
              // success; otherwise a button whose lastSeen is not older than the app's lastUpdated
              // counts as restored; anything else is a failure.
              if (isNewButtonAdded()) {
                onSuccess();
                configManager.unSubscribeChildEvent();
                configManager.unSubscribeLastEventChange(mLastEventChangeListener);
                isButtonInAssociationMode = false;
              } else if (isButtonRestored()) {
                // Subscriptions are dropped before asking the user, so no further updates reach
                // the flow while the dialog is up.
                PopButton button = configManager.getButton(buttonMACAddr);
                configManager.unSubscribeChildEvent();
                configManager.unSubscribeLastEventChange(mLastEventChangeListener);
                showRestoreDialog(button.getName());
              } else {
                LAP.log(TAG, "OnEventReceived", "BUTTON_ADD_FAILED");
                onFailure(BUTTON_ADD_FAILED);
              }
            }
          } else if (buttonProvisionState == 3) {

            BrownieToast.showDebugToast(this, "Your Button is Locked", Toast.LENGTH_LONG);
            LAP.error(TAG, "initButtonAdd", "E0021", "Your Button is Locked ");
            cancelAction();
            // In association mode a lock shows a dialog that leads to the dashboard, not the
            // locked screen.
            showLockDialog();
          }

        }
        break;
    }
    super.onEventReceived(eventType, eventStatus, request, response, e);
  }

  /**
   * optString returns an empty string when "data" is missing, so only a failure to parse the whole
   * payload leaves macAddress null. The parsed state is only logged.
   */
  private void handleLastEventChanges(Response response) {
    if(response!= null && response.getEventStatus() == EventManager.EVENT_COMPLETED){
      String macAddress = null;
      try {
        JSONObject object = new JSONObject((String) response.getExtra());
          macAddress = object.optString("data");
        int state = object.getInt("state");
        LAP.log(TAG, "handleLastEventChanges", "buttonMACAddr : " + this.buttonMACAddr + " state : "+ state+"respose :"+response.toString());
      } catch (JSONException e1) {
        e1.printStackTrace();
      }

      // Acts only on a known button whose eco is "hk" (case ignored) or that is marked new;
      // anything else is ignored.
      final UIButton uiButton = UIAdapter.getInstance().getUiButton(macAddress);
      if(uiButton!= null && ("hk".equalsIgnoreCase(uiButton.getEco()) || uiButton.isNew())){
        // Unsubscribes first so that no further last events are handled while this one is being
        // processed.
        configManager.unSubscribeLastEventChange(mLastEventChangeListener);
        if ("hk".equalsIgnoreCase(uiButton.getEco())) {
          // Stops association and blocks config-change handling until the user answers the dialog.
          cancelAction();
          isRestoreDialogVisible = true;
          dismissBrownieProgress();
          showButtonEcoChangeDialog(new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
              isRestoreDialogVisible = false;
              brownieDialog.dismiss();
              // Action 0 returns to the dashboard and clears the activities above it. Action 1
              // adopts the button and enters association mode, then shows progress while the eco
              // is updated. The connect screen follows after 400 ms, and the next config change
              // dismisses the progress and checks the outcome.
              if (actionID == 0) {
                Intent intent = new Intent(PopSwitchDiscoveryActivity.this, DashBoardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
              } else if (actionID == 1) {
                buttonMACAddr = uiButton.getButtonId();
                isNewButtonDiscovered = true;
                isButtonInAssociationMode = true;
                showBrownieProgress();
                PopSwitchDiscoveryActivity.this.configManager.updateButtonEco(uiButton.getButtonId(), "logi");
                timeoutHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    setScreen(CONNECT_SWITCH_SCRN);
                  }
                }, 400);
              }
            }
          });
        } else if (uiButton.isNew()) {
          // cancelAction removes the old timeout before setScreen arms a fresh 60 s one for the
          // connect step.
          cancelAction();
          this.buttonMACAddr = uiButton.getButtonId();
          isNewButtonDiscovered = true;
          isButtonInAssociationMode = true;
          setScreen(CONNECT_SWITCH_SCRN);
        }
      }
    }
  }
  /**
   * Returns early on a missing button so that getStatus is never called on null. Example: app
   * lastUpdated 1000 and lastSeen 1200 gives true; lastSeen 900 gives false.
   */
  private boolean isButtonRestored() {
    PopButton button = configManager.getButton(buttonMACAddr);
    if (button == null) {
      LAP.log(TAG, "isButtonRestored", "buttonMACAddr : " + buttonMACAddr + "  not found");
      return false;
    }
    long appCreationTime =
        ApplicationManager.getInstance().getConfigManager().getAppDataModerator().getApp()
            .getLastUpdated();
    long buttonLastUpdate =
        configManager.getButton(buttonMACAddr).getStatus().getLastSeen();
    return this.buttonMACAddr != null && configManager.getButton(buttonMACAddr) != null && (
        appCreationTime <= buttonLastUpdate);
  }

  private boolean isNewButtonAdded() {
    return isNewButtonDiscovered
        && buttonMACAddr != null
        && configManager.getButton(buttonMACAddr) != null;
  }

  /**
   * Returns the mode of the first bridge, in map order, that is at mode 2 or higher, or else 0.
   * Mode 1 therefore reads as 0, and modes {1, 3} give 3.
   */
  private int getButtonProvisionState() {
    HashMap<String, Bridge> bridges = configManager.getAppDataModerator().getBridges();

    for (Map.Entry<String, Bridge> entry : bridges.entrySet()) {
      if (entry.getValue().getStatus().getAddButtonMode() >= 2) {
        LAP.log(TAG, "getButtonProvisionState", " %s is in AddButtonMode = 2", entry.getKey());
        return entry.getValue().getStatus().getAddButtonMode();
      }
    }
    return 0;
  }

  /**
   * Removing before posting keeps at most one onTimeout pending from this method.
   */
  private void resetTimeout(long time) {
    timeoutHandler.removeCallbacks(onTimeout);
    timeoutHandler.postDelayed(onTimeout, time);
  }

  /**
   * Relies on the button for buttonMACAddr being in the config. Setting currScreen to -1 makes
   * later config changes return early. The timeout is cancelled, the screen is themed from the
   * button's colour, and the naming screen opens after 3 s.
   */
  private void onSuccess() {
    currScreen = -1;
    timeoutHandler.removeCallbacks(onTimeout);

    PopButton button = configManager.getButton(buttonMACAddr);
    BrownieTheme.Theme theme = BrownieTheme.getTheme(button.getInfo().getColor());
    buttonColorCode = button.getInfo().getColor();

    discoveryTitle.setTextColor(ContextCompat.getColor(this, theme.getFontColor()));
    discoveryParent.setBackgroundColor(ContextCompat.getColor(this, theme.getBgColor()));
    cancelButton.setVisibility(View.GONE);
    findViewById(R.id.brownie_progress).setVisibility(View.GONE);
    findViewById((R.id.brownie_progress_text)).setVisibility(View.GONE);
    BrownieImageView popImage = findViewById(R.id.pop_button_image);
    popImage.setImageResource(BrownieTheme.getButtonResID(buttonColorCode));

    // The analytics payload marks success under the switch-add event name.
    JSONObject object = new JSONObject();
    try {
      object.put("MACAddress", buttonMACAddr);
      object.put("isSuccess", true);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    LAP.event(TAG, "onSuccess", getString(R.string.event_pop_switch_add), object);
    timeoutHandler.postDelayed(new Runnable() {
      @Override public void run() {
        showNamePopScreen();
      }
    }, 3000);
  }

  /**
   * Fades the title out over 500 ms, swaps in the success text, and then fades it back in over 500
   * ms.
   */
  private void fadeText() {
    final Animation in = new AlphaAnimation(0.0f, 1.0f);
    in.setDuration(500);

    final Animation out = new AlphaAnimation(1.0f, 0.0f);
    out.setDuration(500);
    discoveryTitle.setAnimation(out);
    out.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {

      }

      @Override public void onAnimationEnd(Animation animation) {
        discoveryTitle.setText(R.string.button_discovery_success);
        discoveryTitle.setAnimation(in);
      }

      @Override public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  /**
   * Passes the MAC and colour code to the naming screen and finishes, so back does not return to
   * this flow.
   */
  private void showNamePopScreen() {
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    startActivity(NameYourSwitchActivity.getStartIntent(getApplicationContext(), buttonMACAddr,buttonColorCode));
    finish();
  }

  /**
   * Logs the failure with its error code, leaves association mode and stops association. It then
   * opens the error screen with request code 1, whose result is handled in onActivityResult.
   */
  private void onFailure(int errorCode) {
    LAP.error(TAG, "onFailure", "E0022", "Button Addition failed");
    JSONObject object = new JSONObject();
    try {
      object.put("MAC", buttonMACAddr);
      object.put("isSuccess", false);
      object.put("errorCode", errorCode);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    LAP.event(TAG, "onFailure", getString(R.string.event_pop_switch_add), object);
    isButtonInAssociationMode = false;
    cancelAction();
    startActivityForResult(new Intent(this, SwitchAdditionError.class), 1);
  }

  /**
   * troubleshootaction 2 restarts the whole flow and requests association again; 1 goes to the
   * dashboard. Other values or a result that is not OK leave this activity as it is.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1 && resultCode == RESULT_OK) {
      int action = data.getIntExtra("troubleshootaction", 0);
      if (action == 2) {
        initButtonAdd();
      } else if (action == 1) {
        Intent intent = new Intent(this, DashBoardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
      }
    }
  }

  /**
   * cancelButton is set by the first setScreen call in onCreate, so it is non-null here. Only
   * onTimeout is removed; other delayed Runnables still run.
   */
  private void cancelAction() {
    timeoutHandler.removeCallbacks(onTimeout);
    configManager.stopButtonAssociation();
    cancelButton.setClickable(false);
  }

  /**
   * The dialog is built only once and shown only if it is not already showing, so repeated config
   * changes don't stack dialogs. Action 0 removes the recipe and goes on to success and naming;
   * action 1 returns to the dashboard.
   */
  private void showRestoreDialog(String name) {
    isRestoreDialogVisible = true;
    timeoutHandler.removeCallbacks(onTimeout);
    if (brownieDialog == null) {
      brownieDialog = new BrownieDialog(this, new IDialogCallBack() {
        @Override public void triggerAction(int actionID) {
          isRestoreDialogVisible = false;
          if (actionID == 0) {
            configManager.removeRecipe(buttonMACAddr);
            onSuccess();
          } else if (actionID == 1) {
            onRestore();
          }
          brownieDialog.dismiss();
        }
      });
    }

    if (!brownieDialog.isShowing()) {
      Spanned message =
          UiUtils.getSpannedText(String.format(getString(R.string.restore_body), name.toUpperCase
              ()));
      brownieDialog.setHeader(getString(R.string.string_hmm))
          .setBody(message)
          .setLeftAction(R.string.no)
          .setRightAction(R.string.yes);
      brownieDialog.show();
    }
  }

  /**
   * Replaces any open dialog. Both actions go to the dashboard and finish; action 1 also opens the
   * support URL in a viewer.
   */
  private void showLockDialog() {
    isLockDialogVisible = true;
    if (brownieDialog != null) {
      brownieDialog.dismiss();
    }
    brownieDialog = new BrownieDialog(this, new IDialogCallBack() {
      @Override public void triggerAction(int actionID) {
        isLockDialogVisible = false;
        brownieDialog.dismiss();
        Intent intent = new Intent(PopSwitchDiscoveryActivity.this, DashBoardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
        switch (actionID) {
          case 0:
            break;
          case 1:
            Intent intent2 = new Intent(Intent.ACTION_VIEW)
                .setData(UiUtils.getSupportUrl(getApplicationContext()));
            startActivity(intent2);
            break;
        }
      }
    });

    UiUtils.showConformDialogForLock(brownieDialog, getString(R.string.pop_switch),
        getApplicationContext());
  }


  /**
   * removeCallbacksAndMessages(null) drops every pending Runnable, including the 300 ms, 400 ms
   * and 3 s steps, so none of them runs after destroy.
   */
  @Override protected void onDestroy() {
    if (brownieDialog != null) {
      brownieDialog.dismiss();
    }
    dismissBrownieProgress();
    timeoutHandler.removeCallbacksAndMessages(null);
    if (mLastEventChangeListener != null) {
      configManager.unSubscribeLastEventChange(mLastEventChangeListener);
    }
    configManager.unSubscribeChildEvent();
    super.onDestroy();
  }


  /**
   * Replaces any open dialog and blocks config-change outcome checks until the callback clears the
   * flag.
   */
  private void showButtonEcoChangeDialog(IDialogCallBack callBack) {
    if (brownieDialog != null) {
      brownieDialog.dismiss();
    }
    isRestoreDialogVisible = true;
    brownieDialog = new BrownieDialog(this, callBack);
    brownieDialog.setHeader(getString(R.string.eco_change_home_kit))
        .setBody(R.string.eco_updated_warning_msg)
        .setLeftAction(R.string.no)
        .setRightAction(R.string.yes);
    brownieDialog.show();
  }

  /**
   * Dismisses the previous progress first, so only one is shown at a time.
   */
  private void showBrownieProgress() {
    dismissBrownieProgress();
    mBrownieProgress = new BrownieProgress(this);
    mBrownieProgress.show();
  }

  private void dismissBrownieProgress() {
    if (mBrownieProgress != null) {
      mBrownieProgress.dismiss();
    }
  }

  /**
   * Returns to the dashboard with CLEAR_TOP and finishes this flow.
   */
  private void onRestore() {
    Intent intent = new Intent(this, DashBoardActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    finish();
  }
}
