/*
 * Shows the list of bridges in settings and lets the user rename a bridge, delete it, change its
 * Wi-Fi or reach support for a locked one, then reflects the server's results back into the list.
 * The recycler adapter displays uiBridges, a private list that notifyDataChanged refills from the
 * shared UIAdapter bridge list on the UI thread after each change. Row actions come back through
 * the ISettingBridge callbacks, which either start another screen or call ConfigManager. Each
 * outcome then arrives in onEventReceived, which dismisses the progress view and restores or
 * refreshes rows. Touch handling pairs a GestureDetector, where a long press reveals a row's
 * delete area, with an item-touch listener that resets every visible row when the finger lifts,
 * and a snackbar-style toast reports the troubleshooting result passed in through the start
 * intent.
 */
package com.jalnovia.brownie.ui.settingMenu.SettingBridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.troubleshoot.BridgeTroubleShootActivity;
import com.jalnovia.brownie.ui.OnConfigChangedListener;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.ChangeWifiActivity;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.MultiBridgeActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.adapter.SettingBridgeItemTouchHelperCallback;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.adapter.SettingBridgeRecyclerAdapter;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;

import logi.BrownieProgress;
import logi.BrownieTextView;

public class SettingMenuBridgeActivity extends BrownieActivity
    implements SettingBridgeRecyclerAdapter.ISettingBridge, OnConfigChangedListener {

  private static final String TAG = "SettingMenuBridgeActivity";

  /**
   * Backing list handed to the adapter; only notifyDataChanged rewrites it, so the adapter never
   * holds the UIAdapter list itself.
   */
  private ArrayList<UIBridge> uiBridges = new ArrayList<>();

  private RecyclerView settingBridgeRecyclerViewLayout;
  private SettingBridgeRecyclerAdapter settingBridgeRecyclerAdapter;
  /**
   * Latest reference to the UIAdapter list, captured by notifyDataChanged before its copy runs on
   * the UI thread.
   */
  private ArrayList<UIBridge> bridges;
  private GestureDetector gestureDetector;
  private BrownieTextView toastText;
  private BrownieTextView toastAction;
  private LinearLayout toastContainer;
  private boolean isBridgeTroubleShootSuccess;
  private String emptyName;
  /**
   * MAC address from the start intent, null when none was given; it keys the UIAdapter lookups in
   * onCreate and in the toast's Connect action.
   */
  private String bridgeMacID;
  private BrownieDialog bridgeDeleteDialog;
  /**
   * True from the user confirming a deletion until a delete result, internet-down or
   * server-timeout event clears it; those handlers use it to decide whether the removed row must
   * go back.
   */
  private boolean isBridgeDeletion;
  /**
   * Index and bridge saved by onBridgeDelete so that a failed deletion can reinsert the row
   * exactly where it was.
   */
  private int bridgeDeletionPosition;
  private final UIAdapter uiAdapter = UIAdapter.getInstance();
  private SettingBridgeItemTouchHelperCallback callback;
  private UIBridge selectedBridge;
  private ConfigManager configManager;
  private BrownieProgress brownieProgress;
  /**
   * Mirror of the value last sent to the swipe callback through isSwipeEnable.
   */
  private boolean isSwipeEnable = false;
  /**
   * True while name editing is active, as set through disableEnableListViewItems; long press is
   * ignored while it is set.
   */
  private boolean isKeyboardEnable = false;
  private BrownieDialog brownieBridgeLockDialog;

  private final View.OnClickListener onLeftResourceClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The back arrow acts only while the title bar's left resource is enabled, which
          // disableEnableListViewItems(true) turns off during name editing.
          if (titleBar.isLeftResourceEnable()) {
            hidKeyboard();
            onBackPressed();
          }
        }
      };



  /**
   * Builds the launch intent; bridgeMacAddress and isSuccess are read back in onCreate, and
   * SINGLE_TOP stops a second instance from being stacked over one already on top.
   */
  public static Intent getStartIntent(
      Context context, String bridgeMacAddress, boolean bridgeSuccess) {
    Intent intent = new Intent(context, SettingMenuBridgeActivity.class);
    intent.putExtra("bridgeMacAddress", bridgeMacAddress);
    intent.putExtra("isSuccess", bridgeSuccess);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    showTitleBar = true;
    super.onCreate(savedInstanceState);
    // On the restart path the splash screen is started and nothing below runs, so the layout,
    // adapter and progress view stay unset.
    if (needAppRestart()) {
      startSplashActivity();
      finish();
    } else {
      setContentView(R.layout.setting_bridge_activity);
      brownieProgress = new BrownieProgress(this);
      titleBar
          .setTitle(R.string.setting_menu_bridge_title)
          .setBackgroundRes(R.color.lightBlack);

      titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
      LinearLayout addBridgeFooterLayout = findViewById(R.id.add_bridge_footer_layout);
      addBridgeFooterLayout.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Adding a bridge opens MultiBridgeActivity and finishes this screen rather than
              // leaving it in the back stack.
              Intent intent = new Intent(SettingMenuBridgeActivity.this, MultiBridgeActivity.class);
              startActivity(intent);
              overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
              finish();
            }
          });

      settingBridgeRecyclerViewLayout =findViewById(R.id.setting_bridge_recycler_view);
      // A one-column vertical staggered grid, which lays the rows out as a plain vertical list.
      StaggeredGridLayoutManager staggeredGridLayoutManager =
          new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
      settingBridgeRecyclerViewLayout.setLayoutManager(staggeredGridLayoutManager);
      configManager = ApplicationManager.getInstance().getConfigManager();
      settingBridgeRecyclerAdapter =
          new SettingBridgeRecyclerAdapter(this, uiBridges, this);
      settingBridgeRecyclerViewLayout.setAdapter(settingBridgeRecyclerAdapter);
      // The listener's constructor also creates the gestureDetector field that it feeds touches
      // to.
      settingBridgeRecyclerViewLayout.addOnItemTouchListener(
          new RecyclerTouchListener(getApplicationContext(), settingBridgeRecyclerViewLayout) {});

      // The ItemTouchHelper callback gets both the adapter and this activity; swipe is switched on
      // and off through isSwipeEnable.
      callback = new SettingBridgeItemTouchHelperCallback(settingBridgeRecyclerAdapter, this);
      ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
      itemTouchHelper.attachToRecyclerView(settingBridgeRecyclerViewLayout);
      toastText = (BrownieTextView) findViewById(R.id.toast_content);
      toastAction = (BrownieTextView) findViewById(R.id.toast_action);
      toastContainer = (LinearLayout) findViewById(R.id.tooltip);
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
        bridgeMacID = bundle.getString("bridgeMacAddress");
      }
      // bridgeMacID can only be non-null when bundle was non-null, so reading isSuccess from
      // bundle here cannot hit a missing bundle.
      if (bridgeMacID != null) {
        isBridgeTroubleShootSuccess = bundle.getBoolean("isSuccess");

        // Success clears the bridge's error flag and shows an auto-hiding toast with the name in
        // upper case; failure sets the flag and shows a toast that stays up, whose Connect action
        // opens troubleshooting for that bridge and finishes this screen.
        if (isBridgeTroubleShootSuccess) {
          UIAdapter.getInstance().getUiBridge(bridgeMacID).setError(false);
          showToast(
              getResources()
                  .getString(
                      R.string.bridge_connect_msg,
                      uiAdapter.getUiBridge(bridgeMacID).getName().toUpperCase()),
              -1,
              null,
              true);

        } else {

          UIAdapter.getInstance().getUiBridge(bridgeMacID).setError(true);
          showToast(
              getResources()
                  .getString(
                      R.string.cannot_connect,
                      uiAdapter.getUiBridge(bridgeMacID).getName().toUpperCase()),
              R.string.connect,
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  startActivity(
                      BridgeTroubleShootActivity.getStartIntent(
                          getApplicationContext(),
                          UIAdapter.getInstance().getUiBridge(bridgeMacID).getBridgeId()));
                  finish();
                }
              },
              false);
        }
      }

      // A failed troubleshoot also marks the row as unreachable in the adapter before the list is
      // copied.
      if ((bridgeMacID != null) && (!isBridgeTroubleShootSuccess)) {
        settingBridgeRecyclerAdapter.bridgeNotReachable(bridgeMacID);
      }
      // First fill of uiBridges; the adapter was created with the still-empty list.
      notifyDataChanged();
    }
  }



  @Override
  protected void onResume() {
    super.onResume();
    // Config-change callbacks are registered only while the screen is in the foreground and
    // removed again in onPause.
    uiAdapter.registerConfigChangedListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    uiAdapter.unregisterConfigChangedListener(this);
    hidKeyboard();
    // Leaving the screen closes the keyboard and tells the adapter, so a name edit does not stay
    // open.
    settingBridgeRecyclerAdapter.onHideKeyboard();
  }

  @Override
  public void onBridgeDelete(
      RecyclerView.ViewHolder viewHolder,final int position, final UIBridge bridge) {

    // The row is taken out of the shared UIAdapter list before asking, so cancelling with action 0
    // reinserts the same bridge at the same index (removed from index 2, it goes back to index 2)
    // and scrolls to it.
    bridgeDeletionPosition = position;
    selectedBridge = bridge;
    uiAdapter.getUiBridges().remove(position);
    bridgeDeleteDialog =
        new BrownieDialog(
            this,
            new IDialogCallBack() {
              @Override
              public void triggerAction(int actionId) {
                if (actionId == 0) {
                  uiAdapter.getUiBridges().add(position,bridge);
                  settingBridgeRecyclerAdapter.notifyItemInserted(position);
                  settingBridgeRecyclerViewLayout.scrollToPosition(position);
                } else if (actionId == 1) {
                  // Confirming with action 1 marks a deletion as in flight and shows progress; the
                  // row stays removed unless onEventReceived later reports failure. Every choice
                  // ends by recopying the list and dismissing the dialog.
                  isBridgeDeletion = true;
                  brownieProgress.showText(R.string.delete_bridge);
                  configManager.removeBridge(bridge.getBridgeId(), emptyName);
                }
                notifyDataChanged();
                bridgeDeleteDialog.dismiss();
              }
            });
    Spanned body =
        UiUtils.getSpannedText(getString(R.string.pop_control_delete_body, selectedBridge.getName()));
    bridgeDeleteDialog.setBody(body).setLeftAction(R.string.no).setRightAction(R.string.yes);
    bridgeDeleteDialog.show();
  }

  @Override
  public void onChangeWifi(int position, UIBridge uiBridge) {

    LAP.log(TAG, "onBridgeClicked", "set isInternalAnimInProgress to false");
    Intent changeWifiIntent = new Intent(SettingMenuBridgeActivity.this, ChangeWifiActivity.class);
    // A disabled bridge gets the lock dialog instead of the Wi-Fi change screen; the slide
    // transition is applied in both cases.
    if (uiBridge.isDisabled()) {
      showBridgeLockDialog(uiBridge);
    } else {
      // Only the list position is passed to ChangeWifiActivity, and this screen finishes.
      changeWifiIntent.putExtra("bridgeposition", position);
      startActivity(changeWifiIntent);
      finish();
    }
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  @Override
  public void onEditBridgeName(
      int position, UIBridge uiBridge, boolean status, String updatedBridgeName) {


    hidKeyboard();
    // The server is called only for a non-empty name that differs, ignoring case, from the stored
    // name at the same position in ConfigManager's bridge list, so renaming "Kitchen" to "kitchen"
    // counts as no change. The position must therefore index the same bridge in both lists.
    if ((!TextUtils.isEmpty(updatedBridgeName))
        && (!configManager
            .getAllBridge()
            .get(position)
            .getName()
            .equalsIgnoreCase(updatedBridgeName)))
    {
      // With status true, progress shows until HTTP_EDIT_BRIDGE arrives; with status false, or an
      // empty or unchanged name, editing ends locally with swipe off, the editing flag cleared and
      // the back arrow re-enabled.
      if (status) {

        brownieProgress.showText(R.string.update_bridge_name);
        configManager.updateBridgeName(uiBridge.getBridgeId(), updatedBridgeName);

      }
      else
      {

        disableEnableListViewItems(false);
        titleBar.enableLeftResource();
      }
    } else {
      disableEnableListViewItems(false);
      titleBar.enableLeftResource();
    }

  }

  @Override
  public void onTransformationComplete() {
    // Called once a row transformation finishes, so the list is recopied from UIAdapter.
    notifyDataChanged();
  }

  /**
   * Keeps the local flag and the ItemTouchHelper callback in step; every caller in this class
   * passes position 0.
   */
  private void isSwipeEnable(boolean swipeValue, int position) {
    isSwipeEnable = swipeValue;
    callback.isSwipeEnable(swipeValue, position);
  }



  @Override
  public void onEventReceived(
      short eventId, short statusId, Request inRequest, Response inResponse, Exception inException) {

    // Base handling runs first, then the progress view is dismissed for every event, including the
    // ones this screen ignores.
    super.onEventReceived(eventId, statusId, inRequest, inResponse, inException);
    brownieProgress.dismiss();
    LAP.log(TAG, "OnEventReceived", "Event = " + eventId, "Event Status = " + statusId);
    switch (eventId) {
      // On error, the bridge removed in onBridgeDelete is reinserted at its saved index and the
      // list is refreshed; on success the row simply stays removed.
      case EventManager.HTTP_DELETE_BRIDGE:
        titleBar.enableLeftResource();
        if (statusId == EventManager.EVENT_COMPLETED) {
          isBridgeDeletion = false;
          LAP.log(TAG, "OnEventReceived", "Event = HTTP_DELETE_BRIDGE", "Event Status = EVENT_COMPLETED");

        } else if (statusId == EventManager.EVENT_ERROR) {
          isBridgeDeletion = false;
          LAP.error(TAG, "onEventReceived", "E0018", "Delete Bridge Failed");
          uiAdapter.getUiBridges().add(bridgeDeletionPosition,selectedBridge);
          settingBridgeRecyclerAdapter.notifyItemInserted(bridgeDeletionPosition);
          settingBridgeRecyclerViewLayout.scrollToPosition(bridgeDeletionPosition);
          notifyDataChanged();
        }
        break;

      // An edit result always ends edit mode; only on error is the list recopied from UIAdapter so
      // the rows show its current names.
      case EventManager.HTTP_EDIT_BRIDGE:
        titleBar.enableLeftResource();
        disableEnableListViewItems(false);

        if (statusId == EventManager.EVENT_COMPLETED) {
          LAP.log(TAG, "OnEventReceived", "Event = HTTP_EDIT_BRIDGE", "Event Status = EVENT_COMPLETED");
        } else if (statusId == EventManager.EVENT_ERROR) {
          LAP.error(TAG, "onEventReceived", "E0019", "Edit Bridge Name Failed");
          notifyDataChanged();
        }
        break;

      case EventManager.APP_CONFIG_CHANGE_COMPLETE:
        if (statusId == EventManager.EVENT_COMPLETED) {
          notifyDataChanged();
        }
        break;

      // With a deletion in flight, this is re-raised through ConfigManager as an
      // HTTP_DELETE_BRIDGE error event; otherwise the list is refreshed and edit mode ends.
      case EventManager.INTERNET_DOWN:
        if (isBridgeDeletion) {
          isBridgeDeletion = false;
          configManager.sendEvent(EventManager.HTTP_DELETE_BRIDGE, EventManager.EVENT_ERROR);
        } else {
          notifyDataChanged();
          titleBar.enableLeftResource();
          disableEnableListViewItems(false);
        }
        break;

      // Only the timeout status goes beyond re-enabling the back arrow and ending edit mode: a
      // pending deletion is undone the same way as a delete error, then the server-unreachable
      // dialog is shown.
      case EventManager.SERVER_NOT_REACHABLE:
        titleBar.enableLeftResource();
        disableEnableListViewItems(false);
        if (statusId == EventManager.EVENT_TIMEOUT) {
          if (isBridgeDeletion) {
            isBridgeDeletion = false;
            uiAdapter.getUiBridges().add(bridgeDeletionPosition,selectedBridge);
            settingBridgeRecyclerAdapter.notifyItemInserted(bridgeDeletionPosition);
            settingBridgeRecyclerViewLayout.scrollToPosition(bridgeDeletionPosition);
          }
          notifyDataChanged();
          showLogiServerNotReachableDialog();
        }
        break;

      default:
        break;
    }
  }

  /**
   * The shared list is captured on the calling thread, while the copy and the adapter notification
   * run on the UI thread, so events delivered off that thread still change the adapter's data only
   * on the UI thread.
   */
  private void notifyDataChanged() {
    bridges = uiAdapter.getUiBridges();
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            // Cleared and refilled in place, because the adapter holds this same list object.
            uiBridges.clear();
            for (int i = 0; i < bridges.size(); i++) {
              uiBridges.add(bridges.get(i));
            }
            settingBridgeRecyclerAdapter.notifyDataSetChanged();
          }
        });
  }

  @Override
  public void disableEnableListViewItems(boolean isFlag) {

    // True enters editing mode, with the back arrow disabled and long press blocked; either way
    // swipe is switched off, and callers passing false re-enable the back arrow themselves.
    if (isFlag) {
      titleBar.disableLeftResource();
    }
    isSwipeEnable(false, 0);
    isKeyboardEnable = isFlag;
  }

  @Override
  public void showBridgeLockDialog(final UIBridge uiBridge) {

    brownieBridgeLockDialog =
        new BrownieDialog(
            this,
            new IDialogCallBack() {
              @Override
              public void triggerAction(int actionId) {

                // Action 0 only closes the dialog; action 1 opens the support URL with
                // ACTION_VIEW. Every action then ends editing mode and dismisses the dialog.
                switch (actionId) {

                  case 0:
                    break;

                  case 1:
                    Intent intent =
                        new Intent(Intent.ACTION_VIEW)
                            .setData(UiUtils.getSupportUrl(getApplicationContext()));
                    startActivity(intent);
                    break;

                  default:
                    break;
                }
                disableEnableListViewItems(false);
                brownieBridgeLockDialog.dismiss();
              }
            });

    // UiUtils sets up and shows the dialog for this bridge's name.
    UiUtils.showConformDialogForBridgeLock(
        brownieBridgeLockDialog, uiBridge.getName(), getApplicationContext());
  }

  private void hidKeyboard() {
    // The back arrow is re-enabled on every call, even with no keyboard open; the input method is
    // asked to hide only when a focused view exists.
    titleBar.enableLeftResource();
    View view = getCurrentFocus();
    if ((view != null) && (view.hasFocus())) {
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @Override
  public void onConfigChanged() {}



  /**
   * Turns gestures over the list into row actions: onDown remembers the row under the finger, and
   * onLongPress later works on that row.
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private View child;

    public GestureListener(RecyclerView recyclerView) {

      // The given view is stored in the activity's settingBridgeRecyclerViewLayout field, not in
      // this listener.
      settingBridgeRecyclerViewLayout = recyclerView;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
      View child =
          settingBridgeRecyclerViewLayout.findChildViewUnder(
              motionEvent.getX(), motionEvent.getY());
      // A single tap hands the row under the finger to the swipe callback as its selected view.
      callback.selectedView(child);
      return super.onSingleTapUp(motionEvent);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // Delete is revealed only when no name is being edited and more than one bridge exists, so a
      // lone bridge is never offered: the foreground slides 150 px left, the Wi-Fi and lock icons
      // are hidden, and swipe is enabled.
      if (!isKeyboardEnable) {
        if (uiAdapter.getUiBridges().size() > 1) {
          RelativeLayout bridgeViewDeleteTracker = (RelativeLayout) child.findViewById(R.id.bridge_view_deleteTracker);
          LinearLayout foregroundLayout = (LinearLayout) child.findViewById(R.id.linearLayout2);
          LinearLayout changeWifiImage = (LinearLayout) child.findViewById(R.id.change_wifi_icon_layout);
          LinearLayout warningOrLockImage =(LinearLayout)child.findViewById(R.id.locked_icon_layout);
          foregroundLayout.animate().translationX(-150.0F);
          bridgeViewDeleteTracker.setVisibility(View.VISIBLE);
          changeWifiImage.setVisibility(View.GONE);
          warningOrLockImage.setVisibility(View.GONE);
          isSwipeEnable(true, 0);
          callback.selectedView(child);
        }
      }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
      // Records the row for onLongPress, which fires later in the same gesture and does no lookup
      // of its own.
      child = settingBridgeRecyclerViewLayout.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
      return super.onDown(motionEvent);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // Confirmed single taps are left unhandled here; the row work is done in onSingleTapUp.
      return false;
    }
  }

  /**
   * Feeds touches over a row to the gesture detector and never intercepts, since it returns false,
   * so the RecyclerView and its item views still receive every event.
   */
  class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {


    public RecyclerTouchListener(Context context, RecyclerView recycleView) {
      gestureDetector = new GestureDetector(context, new GestureListener(recycleView));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
      LAP.log(TAG, "onInterceptTouchEvent", "MovedPosition=%d", event.getAction());
      // Touches outside every row are not passed to the detector.
      if (rv.findChildViewUnder(event.getX(), event.getY()) != null) {
        gestureDetector.onTouchEvent(event);
      }
      // On lift or cancel every attached row goes back to rest: delete area hidden, Wi-Fi icon
      // shown, foreground slid back to 0 and swipe off. The lock icon shows only when the row's
      // adapter position is valid and that bridge in uiBridges is disabled; a row returning
      // NO_POSITION gets it hidden.
      if ((event.getAction() == MotionEvent.ACTION_UP)
          || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
        for (int i = 0; i < rv.getChildCount(); i++) {
          View recyclerViewItem = rv.getChildAt(i);
          if (recyclerViewItem != null) {
            RelativeLayout bridgeViewDeleteTracker = (RelativeLayout)recyclerViewItem.findViewById(R.id.bridge_view_deleteTracker);
            LinearLayout foregroundLayout = (LinearLayout)recyclerViewItem.findViewById(R.id.linearLayout2);
            LinearLayout changeWifiImage =(LinearLayout)recyclerViewItem.findViewById(R.id.change_wifi_icon_layout);
            LinearLayout warningOrLockImage =(LinearLayout)recyclerViewItem.findViewById(R.id.locked_icon_layout);
            bridgeViewDeleteTracker.setVisibility(View.GONE);
            changeWifiImage.setVisibility(View.VISIBLE);
            int itemPosition = rv.getChildAdapterPosition(recyclerViewItem);
            if ((itemPosition != RecyclerView.NO_POSITION) && uiBridges.get(itemPosition).isDisabled()) {
              warningOrLockImage.setVisibility(View.VISIBLE);
            } else {
              warningOrLockImage.setVisibility(View.GONE);
            }
            isSwipeEnable(false, 0);
            foregroundLayout.animate().translationX(0);
          }
        }
      }
      return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
  }

  private void dismissSnackBar() {
    // Pending auto-hide callbacks are removed along with hiding, so no leftover timer fires later.
    handler.removeCallbacks(runnable);
    toastContainer.setVisibility(View.GONE);
  }

  /**
   * contentAction -1 means no action button; any other value is the string resource for the action
   * text. autoHide true schedules dismissal after 5000 ms (5 s), while false cancels any pending
   * one so the toast stays until dismissed.
   */
  private void showToast(
      String contentText,
      int contentAction,
      View.OnClickListener actionOnClickListener,
      boolean autoHide) {
    toastText.setText(contentText);
    if (contentAction != -1) {
      toastAction.setText(contentAction);
      toastAction.setOnClickListener(actionOnClickListener);
      toastAction.setVisibility(View.VISIBLE);
    } else {
      toastAction.setVisibility(View.GONE);
    }
    toastContainer.setVisibility(View.VISIBLE);
    if (autoHide) {
      handler.postDelayed(runnable, 5000);
    } else {
      handler.removeCallbacks(runnable);
    }
  }

  /**
   * Created when the activity is constructed, so it posts to that thread's looper; the runnable
   * below hides the toast.
   */
  final Handler handler = new Handler();
  private final Runnable runnable =
      new Runnable() {
        @Override
        public void run() {
          dismissSnackBar();
        }
      };

  @Override
  protected void onStop() {
    super.onStop();
    // Null when onCreate took the restart path and never created the progress view.
    if (brownieProgress != null) {
      brownieProgress.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
