/*
 * Runs the main dashboard screen: a tabbed ViewPager whose pages come from the TAB_LAYOUT title
 * array, a title bar with menu and add actions, and an empty-state layout shown in place of the
 * pager when the UI adapter has no buttons. Events delivered through the base activity's
 * onEventReceived refresh the button list and are forwarded to the current tab's fragment. Screens
 * started for a result (settings menu, coaching, SLA) report back in onActivityResult, which may
 * end the dashboard, update coaching preferences, or open the recipe editor once after a new
 * setup. onCreate must build the views before onResume and the event handlers touch them.
 */
package com.jalnovia.brownie.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AccountPreference;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.CommonEventHandler;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.coaching.CoachingIntroActivity;
import com.jalnovia.brownie.ui.dashboard.adapter.DashBoardTabsAdapter;
import com.jalnovia.brownie.ui.dashboard.eventlistener.ViewPagerPageTransformer;
import com.jalnovia.brownie.ui.dashboard.fragment.DashBoardControlFragment;
import com.jalnovia.brownie.ui.dashboard.fragment.DashBoardEditFragment;
import com.jalnovia.brownie.ui.dashboard.interfaces.IDashboard;
import com.jalnovia.brownie.ui.model.LogsAdapter;
import com.jalnovia.brownie.ui.model.OnLogsUpdate;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.MultiBridgeActivity;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchDiscoveryActivity;
import com.jalnovia.brownie.ui.recipe.ManageRecipeActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingMenuActivity;
import com.jalnovia.brownie.ui.settingMenu.SettingNotificationActivity;
import com.jalnovia.brownie.ui.sla.SLAUpdateActivity;
import com.jalnovia.brownie.util.UiUtils;

import java.util.ArrayList;

import logi.BrownieButton;
import logi.BrownieProgress;
import logi.BrownieTabLayout;
import logi.BrownieTextView;

public class DashBoardActivity extends BrownieActivity implements OnLogsUpdate {

    private static final String TAG = DashBoardActivity.class.getSimpleName();

    /**
     * Extra key telling the dashboard it was opened at the end of a new setup; it is read once in
     * onCreate.
     */
    private static final String IS_NEW_SETUP_FLOW = "isNewSetupFlow";
    /**
     * Request code for the settings menu; its result decides in onActivityResult whether to return
     * to the start screen.
     */
    private static final int LOGOUT = 1001;
    private static final int SLA_POLICY = 1003;

    /**
     * Filled once from the TAB_LAYOUT array in createTabLayout and handed to the tabs adapter, so
     * its order is the tab order.
     */
    private final ArrayList<String> dashBoardtabsTitles = new ArrayList<>();
    /**
     * List searched by popButtonPosition to turn a button into the index passed to the recipe
     * editor.
     */
    private final ArrayList<UIButton> popButtons = new ArrayList<>();
    private final UIAdapter uiAdapter = UIAdapter.getInstance();
    private BrownieTabLayout tabLayout;
    private ViewPager viewPager;
    private BrownieProgress brownieProgress;
    private CommonEventHandler commonEventHandler;
    /**
     * Guards the settings menu against double taps: set on the first tap and cleared in onResume,
     * so the menu can open again after the user comes back.
     */
    private boolean hasClicked;
    private DashBoardTabsAdapter dashBoardTabsAdapter;
    private BrownieDialog brownieDialog;
    /**
     * Latest button snapshot from uiAdapter, reloaded in onResume and after events; it may be
     * null, and every reader checks for that.
     */
    private ArrayList<UIButton> buttons;
    private LinearLayout dashboardViewPagerLayout;
    private LinearLayout buttonNotFound;
    private BrownieTextView noButtonFoundLayout;
    private BrownieButton addBridgeButton;
    private boolean isNewSetupFlow;
    private ConfigManager configManager;

    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // overridePendingTransition(0, 0) removes the switch animation so the menu appears in
            // place.
            if (!hasClicked) {
                startActivityForResult(new Intent(DashBoardActivity.this, SettingMenuActivity.class), LOGOUT);
                overridePendingTransition(0, 0);
                hasClicked = true;
            }
        }
    };

    private final View.OnClickListener onRightResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The add action opens switch discovery only when the adapter reports the bridge
            // enabled; otherwise the shared dialog built in onViewCreated shows the lock message.
            if (uiAdapter.isBridgeEnable()) {
                final Intent intent = new Intent(DashBoardActivity.this, PopSwitchDiscoveryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                UiUtils.showConformDialogForLock(brownieDialog, null, DashBoardActivity.this);
            }
        }
    };

    public static Intent getStartIntent(final Context context, final boolean hasToStartNewSetup) {
        final Intent intent = new Intent(context, DashBoardActivity.class);
        intent.putExtra(IS_NEW_SETUP_FLOW, hasToStartNewSetup);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing dashboard in
        // the task instead of piling a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a restart is needed the method returns before setContentView, so no view or manager
        // field is set for this instance.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }
        setContentView(R.layout.dashboard_activity);
        configManager = ApplicationManager.getInstance().getConfigManager();
        // Must run right after setContentView because it looks up the pager, tab and empty-state
        // views that onResume and the event handlers use.
        createTabLayout();
        brownieProgress = new BrownieProgress(this);
        buttons = uiAdapter.getUiButtons();
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isNewSetupFlow = extras.getBoolean(IS_NEW_SETUP_FLOW);
        }
        // launch the coaching screen if it has not been completed yet
        final boolean isCoachingDone = ApplicationManager.getInstance().getAccountPreference().getPreference("coaching_done", false);
        LAP.log(TAG, "onCreate", "isCoachingDone=%b", Boolean.valueOf(isCoachingDone));
        // Coaching is offered only when at least one button exists; an account with a null or
        // empty list sees no coaching until buttons appear.
        if (!isCoachingDone && buttons != null && buttons.size() != 0) {
            showCoaching();
        }
        // From here every logs update calls onLogsChanged, which runs checkForCriticalErrors.
        LogsAdapter.getInstance().registerLogsUpdateListener(this);
        commonEventHandler = new CommonEventHandler();
        onViewCreated();
    }

    public void onViewCreated() {
        //Instantiating customdialog
        brownieDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(final int actionID) {
                // Action 1 opens the support URL through ACTION_VIEW; 0 and any other id do
                // nothing, and the dialog is dismissed after the switch in every case.
                switch (actionID) {
                    case 0:
                        //Do nothing
                        break;
                    case 1:
                        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(UiUtils.getSupportUrl(getApplicationContext()));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                brownieDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogsAdapter.getInstance().unregisterConfigChangedListener(this);
    }

    private void showCoaching() {
        final Intent intent = new Intent(this, CoachingIntroActivity.class);
        // 1002 is the coaching request code matched in onActivityResult.
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Bundle extras = intent.getExtras();
        // Only the presence of the launchNotification key matters; its value is never read.
        if (extras != null && extras.containsKey("launchNotification")) {
            final Intent leaveApp = new Intent(this, SettingNotificationActivity.class);
            startActivity(leaveApp);
        }
        if (UiUtils.toShowSLAAndPolicy()) {
            toLanchSLA();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        // Runs after onCreate, so the notification and SLA screens open on top of a dashboard
        // whose layout is already built.
        super.onPostCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("launchNotification")) {
            final Intent leaveApp = new Intent(this, SettingNotificationActivity.class);
            startActivity(leaveApp);
        }
        if (UiUtils.toShowSLAAndPolicy()) {
            toLanchSLA();
        }
    }

    private void updateTitleBar() {
        // Used only when at least one bridge exists: white title text and both the menu and add
        // icons are set.
        titleBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.brightness_start));
        titleBar.setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        titleBar.setLeftResource(R.drawable.menu_icon_edit, onLeftResourceClick);
        titleBar.setRightResource(R.drawable.add_icon_white, onRightResourceClick);
    }

    private void createTabLayout() {
        // The TypedArray must be recycled once read; titles are copied in array order before it is
        // released.
        final TypedArray tabLayoutArray = getResources().obtainTypedArray(R.array.TAB_LAYOUT);
        for (int i = 0; i < tabLayoutArray.length(); i++) {
            final String title = tabLayoutArray.getString(i);
            dashBoardtabsTitles.add(title);
        }
        tabLayoutArray.recycle();
        dashboardViewPagerLayout = (LinearLayout) findViewById(R.id.dashboard_view_pager);
        buttonNotFound = (LinearLayout) findViewById(R.id.button_not_found_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (BrownieTabLayout) findViewById(R.id.sliding_tabs);
        addBridgeButton = (BrownieButton) findViewById(R.id.add_bridge);
        noButtonFoundLayout = (BrownieTextView) findViewById(R.id.no_button_found_layout);
        dashBoardTabsAdapter = new DashBoardTabsAdapter(getSupportFragmentManager(), dashBoardtabsTitles);
        addBridgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(DashBoardActivity.this, MultiBridgeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        viewPager.setAdapter(dashBoardTabsAdapter);
        // Passing true asks ViewPager to draw pages in reverse order while the transformer
        // animates them.
        viewPager.setPageTransformer(true, new ViewPagerPageTransformer());
        // The tabs take their titles from the pager adapter, and the font change comes after so it
        // reaches the tabs just created.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.changeFontTabLayout(tabLayout);
    }

    private void onEditRecipe(final UIButton controller) {
        // Sends the editor both the button's list position and its id.
        startActivity(ManageRecipeActivity.getStartIntent(getApplicationContext(), popButtonPosition(controller), controller.getButtonId()));
    }

    /**
     * Without a name, a button is found by a case-insensitive id match, counting the buttons
     * before it: ids [a, b, c] and id "B" give 1, and no match gives the list size. With a name,
     * indexOf uses equals and gives -1 when absent.
     */
    private int popButtonPosition(final UIButton popButton) {
        int position = 0;
        if (popButton.getName() == null) {
            for (final UIButton button : popButtons) {
                if (!button.getButtonId().equalsIgnoreCase(popButton.getButtonId())) {
                    position++;
                } else {
                    break;
                }
            }
        } else {
            position = popButtons.indexOf(popButton);
        }
        return position;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the settings menu tap that onLeftResourceClick locked.
        hasClicked = false;

        // With bridges, the add-bridge button is hidden and the empty text says no buttons;
        // without bridges, the add-bridge button shows, the text says no bridge, and no right icon
        // is set.
        if (!configManager.getAllBridge().isEmpty()) {
            updateTitleBar();
            addBridgeButton.setVisibility(View.GONE);
            noButtonFoundLayout.setText(R.string.no_button_found_body);
        } else {
            titleBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.brightness_start));
            titleBar.setLeftResource(R.drawable.menu_icon_edit, onLeftResourceClick);
            addBridgeButton.setVisibility(View.VISIBLE);
            noButtonFoundLayout.setText(R.string.no_bridge_found_body);
        }

        // Reloaded on every resume so buttons added or removed in other screens change the pager
        // or empty-state view.
        buttons = uiAdapter.getUiButtons();
        buttonNotFound(buttons);
        mSession = ((Session) getApplicationContext());
        // A new listener replaces the old one on each resume; selecting a page makes that page's
        // fragment refresh its data.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                if (position == 0) {
                    final IDashboard iDashboard = (IDashboard) dashBoardTabsAdapter.getItem(position);
                }
            }

            @Override
            public void onPageSelected(final int position) {
                tabChangeListener(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        updateNotificationIndicator();
    }

    private void tabChangeListener(final int position) {
        // Every fragment the adapter returns must implement IDashboard, or this cast throws
        // ClassCastException.
        final IDashboard iDashboard = (IDashboard) dashBoardTabsAdapter.getItem(position);
        iDashboard.notifyDataSetChanged();
    }

    private void buttonNotFound(final ArrayList<UIButton> buttons) {
        // 8 and 0 are the values of View.GONE and View.VISIBLE.
        final int visibilityGone = 8;
        final int visibilityVisible = 0;
        // A null or empty list hides the pager and shows the empty layout, otherwise the reverse;
        // each swap happens only from the opposite state, so the two layouts switch together.
        if (buttons == null || 0 == buttons.size()) {
            if (dashboardViewPagerLayout.getVisibility() == visibilityVisible) {
                dashboardViewPagerLayout.setVisibility(visibilityGone);
                buttonNotFound.setVisibility(visibilityVisible);
            }
        } else {
            if (dashboardViewPagerLayout.getVisibility() == visibilityGone) {
                dashboardViewPagerLayout.setVisibility(visibilityVisible);
                buttonNotFound.setVisibility(visibilityGone);
            }
        }
    }

    @Override
    public void onEventReceived(final short requestId, final short statusCode, final Request request, final Response response, final Exception cause) {
        super.onEventReceived(requestId, statusCode, request, response, cause);
        // The progress dialog is dismissed for every event, including the ones the default branch
        // ignores.
        brownieProgress.dismiss();
        final int visibilityGone = 8;
        final int visibilityVisible = 0;
        switch (requestId) {
            case EventManager.HTTP_SIGN_OUT:
                // Sign-out closes the dashboard only on completion; other statuses are ignored.
                if (EventManager.EVENT_COMPLETED == statusCode) {
                    finish();
                }
                return;
            case EventManager.HTTP_START_BUTTON_RENAME:
            case EventManager.HTTP_DELETE_BUTTON:
                // Rename and delete share one branch, and a failure of either shows the
                // delete-failed toast.
                if (EventManager.EVENT_ERROR == statusCode) {
                    showToast(R.string.delete_button_failed);
                    navigateToDashboardFragment(requestId, statusCode, request, response);
                } else if (EventManager.EVENT_COMPLETED == statusCode) {
                    // After a completed rename or delete only the switch to the empty state is
                    // checked here; navigateToDashboardFragment below handles both directions.
                    buttons = uiAdapter.getUiButtons();
                    if ((buttons == null || buttons.size() == 0) && dashboardViewPagerLayout.getVisibility() == visibilityVisible) {
                        dashboardViewPagerLayout.setVisibility(visibilityGone);
                        buttonNotFound.setVisibility(visibilityVisible);
                    }
                }
                navigateToDashboardFragment(requestId, statusCode, request, response);
                return;
            case EventManager.APP_ALERT_UPDATE:
                // Re-reads the alert list so the title bar indicator matches it.
                updateNotificationIndicator();
                return;
            case EventManager.APP_CONFIG_CHANGE_COMPLETE:
                navigateToDashboardFragment(requestId, statusCode, request, response);
                return;
            case EventManager.INTERNET_DOWN:
                navigateToDashboardFragment(requestId, statusCode, request, response);
                return;
            case EventManager.SERVER_NOT_REACHABLE:
                // Only a timeout status acts: the fragment is updated first, then the server
                // dialog opens.
                if (EventManager.EVENT_TIMEOUT == statusCode) {
                    navigateToDashboardFragment(requestId, statusCode, request, response);
                    showLogiServerNotReachableDialog();
                }
                return;
            case EventManager.HTTP_COPY_RECIPE:
                // The fragment receives the copy result before any failure toast.
                navigateToDashboardFragment(requestId, statusCode, request, response);
                if (EventManager.EVENT_ERROR == statusCode) {
                    showToast(R.string.copy_setting_failed);
                }
                return;
            case EventManager.HTTP_EXECUTE_RECIPE:
                // Execution failures show the server dialog and are not forwarded to a fragment.
                if (EventManager.EVENT_ERROR == statusCode) {
                    showLogiServerNotReachableDialog();
                }
                return;
            case EventManager.HTTP_DELETE_BUTTON_TIME_OUT:
                // A delete timeout reuses the delete-failed toast.
                showToast(R.string.delete_button_failed);
                navigateToDashboardFragment(requestId, statusCode, request, response);
                return;
            default:
                return;
        }
    }

    private void navigateToDashboardFragment(final short requestId, final short statusCode, final Request request, final Response response) {
        final int visibilityGone = 8;
        final int visibilityVisible = 0;
        // Refreshes the pager or empty-state view from a fresh button list before the event
        // reaches the fragment.
        buttons = uiAdapter.getUiButtons();
        if (buttons == null || 0 == buttons.size()) {
            if (dashboardViewPagerLayout.getVisibility() == visibilityVisible) {
                dashboardViewPagerLayout.setVisibility(visibilityGone);
                buttonNotFound.setVisibility(visibilityVisible);
            }
        } else {
            if (dashboardViewPagerLayout.getVisibility() == visibilityGone) {
                dashboardViewPagerLayout.setVisibility(visibilityVisible);
                buttonNotFound.setVisibility(visibilityGone);
            }
        }
        // Only the control and edit fragments get the event: the control fragment without the
        // request, the edit fragment with it; any other current fragment gets nothing.
        if (dashBoardTabsAdapter.getCurrentFragment() instanceof DashBoardControlFragment) {
            ((DashBoardControlFragment) dashBoardTabsAdapter.getCurrentFragment()).onEventReceived(requestId, statusCode, response);
        } else if (dashBoardTabsAdapter.getCurrentFragment() instanceof DashBoardEditFragment) {
            ((DashBoardEditFragment) dashBoardTabsAdapter.getCurrentFragment()).onEventReceived(requestId, statusCode, request, response);
        }
    }

    private void updateNotificationIndicator() {
        // The indicator shows only when the alert list is non-null and has at least one entry.
        titleBar.setNotificationVisibility(LogsAdapter.getInstance().getUiAlerts() != null
                && LogsAdapter.getInstance().getUiAlerts().size() > 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is the value of Activity.RESULT_OK, so only an OK result from the settings menu leads
        // to the start screen.
        final int requestCodeRefresh = -1;
        if (requestCode == LOGOUT) {
            if (resultCode == requestCodeRefresh) {
                // The start screen is launched before this dashboard finishes, so the task never
                // runs out of activities.
                startActivity(new Intent(this, GetStartedActivity.class));
                finish();
            }
        } else if (requestCode == 1002) { //Coaching Screen
            final AccountPreference accountPreference = ApplicationManager.getInstance().getAccountPreference();
            // Cancelling coaching twice ends it: the first cancel only records
            // first_coaching_skipped, the second sets coaching_done so onCreate stops offering it.
            // A result other than cancel sets nothing here.
            if (resultCode == RESULT_CANCELED) {
                final boolean firstCoachingSkipped = accountPreference.getPreference("first_coaching_skipped", false);
                if (firstCoachingSkipped) {
                    accountPreference.setPreference("coaching_done", true);
                } else {
                    accountPreference.setPreference("first_coaching_skipped", true);
                }
            }
            // Whatever the coaching result, a new setup opens the recipe editor for the first
            // button once; clearing the flag first keeps later coaching results from opening it
            // again.
            if (isNewSetupFlow) {
                isNewSetupFlow = false;
                if (buttons != null && buttons.size() > 0) {
                    onEditRecipe(buttons.get(0));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The unregister call on the config manager runs before the default back handling closes
        // or backgrounds the screen.
        ApplicationManager.getInstance().getConfigManager().unregisterFireBase();
        super.onBackPressed();
    }

    @Override
    public void onLogsChanged() {
        // Called for each logs update after the registration in onCreate.
        checkForCriticalErrors();
    }

    private void toLanchSLA() {
        final Intent intent = new Intent(this, SLAUpdateActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an SLA screen already in the task to the front
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, SLA_POLICY);
    }
}
