/*
 * Serves as the abstract base for the app's screens. onCreate chooses the title-bar window
 * feature, caches the Session, keeps the screen on, sets the orientation, measures the screen once
 * into static scale factors relative to 320x480, and looks up the shared EventManager. The
 * activity receives events only while resumed: onResume adds it as an observer and onPause removes
 * it. An unauthorized event triggers Firebase re-authentication and then resends the request. A
 * server error shows a dialog, an alert update may open troubleshooting, and a login request
 * starts the login flow. Every setContentView variant installs the custom title bar after the
 * content.
 */
package com.jalnovia.brownie.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.IAuthenticationCallBack;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.brownie.ui.model.LogsAdapter;
import com.jalnovia.brownie.ui.model.UIAlert;
import com.jalnovia.notification.NotificationHelper;

import java.util.ArrayList;

import logi.CustomToast;

/**
 * This is the base BrownieActivity of the app activities.
 */
public abstract class BrownieActivity extends AppCompatActivity implements IEventObserver{

    /**
     * Reference screen size for the scale factors; a 1080-pixel-wide screen gives a width factor
     * of 1080 / 320 = 3.375.
     */
    private static final float BASE_SCREEN_WIDTH = 320f;
    private static final float BASE_SCREEN_HEIGHT = 480f;
    /**
     * Subclasses change this before calling super.onCreate, which is where it is read.
     */
    protected boolean showTitleBar = true;
    /**
     * Static, so the first activity that measures the screen sets the factors for all activities
     * in the process.
     */
    public static float widthScaleFactor;
    public static float heightScaleFactor;
    protected static int screenWidth;
    protected static int screenHeight;
    protected Session mSession = null;
    protected TitleBar titleBar = null;
    /**
     * Shared by all activities; if ApplicationManager is not available yet, it stays null and the
     * lookup is tried again on the next onCreate.
     */
    protected static EventManager eventManager = null;
    /**
     * Read in onCreate, so a subclass must clear it before calling super.onCreate to let the
     * screen sleep.
     */
    protected boolean keepScreenWake = true;
    public boolean isActivityVisible;
    private BrownieDialog showEnableWiFiDialog;
    private BrownieDialog showLogiServerNotReachableDialog;

    private CustomToast customToast;
    protected boolean handleEventsInBaseActivity = true;

    /**
     * Does nothing when already on the splash screen. CLEAR_TASK combined with NEW_TASK empties
     * the back stack, so the splash screen becomes the only activity in the task.
     */
    protected void startSplashActivity() {
        if (!this.getClass().getName().equalsIgnoreCase(SplashActivity.class.getName())) {
            Intent homeIntent = new Intent(this, SplashActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LAP.log(getLocalClassName(), "onCreate", "In");
        // Window features must be requested before any content is added, which is why this runs
        // before super.onCreate and setContentView.
        if (showTitleBar) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);
        // The cast requires the Application subclass to be Session; any other Application throws
        // ClassCastException here.
        mSession = (Session) getApplication();

        if (keepScreenWake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Portrait (sensor) except on Android O
        if (Build.VERSION.SDK_INT==Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Measured only while both values are still zero, so the first activity decides them; a
        // 1080x1920 screen gives factors of 3.375 and 4.0.
        if (screenWidth == 0 && screenHeight == 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            widthScaleFactor = ((float) screenWidth / BASE_SCREEN_WIDTH);
            heightScaleFactor = ((float) screenHeight / BASE_SCREEN_HEIGHT);
        }

        if (eventManager == null) {
            // lookup the event manager
            ApplicationManager applicationManager = ApplicationManager.getInstance();
            eventManager = (applicationManager != null) ? applicationManager.getEventManager() : null;
        }

        // Any button on this dialog opens the system Settings screen, whatever actionID it
        // reports.
        showEnableWiFiDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        customToast = new CustomToast(this);
    }

    /**
     * True only for a logged-in user whose Firebase configuration has not been initialised.
     */
    protected boolean needAppRestart() {
        if (mSession.isLoggedIn()
                && !ApplicationManager.getInstance().getConfigManager().isFireBaseInitialised()) {
            return true;
        }
        return false;
    }

    protected void adjustDimensions(final View viewToChange, float widthScaleFactor, float heightScaleFactor,
            int viewWidthToChange, int viewHeightToChange, int leftMargin, int rightMargin,
            int topMargin, int bottomMargin) {

        // The view must have RelativeLayout params, otherwise this cast throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewToChange.getLayoutParams();

        params.width =  Math.round(viewWidthToChange * widthScaleFactor);
        // A view with equal width and height is scaled by the width factor alone, which keeps it
        // square: on 1080x1920, a 40x40 view becomes 135x135 rather than 135x160.
        params.height =  Math.round(viewHeightToChange * (viewWidthToChange == viewHeightToChange ? widthScaleFactor : heightScaleFactor));

        // Horizontal margins use the width factor and vertical margins use the height factor.
        params.leftMargin = Math.round(leftMargin * widthScaleFactor);
        params.rightMargin = Math.round(rightMargin * widthScaleFactor);

        params.topMargin = Math.round(topMargin * heightScaleFactor);
        params.bottomMargin = Math.round(bottomMargin * heightScaleFactor);

        viewToChange.setLayoutParams(params);
    }

    protected void adjustDimensions(final TextView textViewToChange, int defaultFontSize,
            int leftMargin, int rightMargin, int topMargin, int bottomMargin) {

        // The font size is increased by the factor, not multiplied by it: 14 with a factor of
        // 3.375 gives 17.375 dip.
        textViewToChange.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultFontSize + widthScaleFactor);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textViewToChange.getLayoutParams();

        params.leftMargin = Math.round(leftMargin * widthScaleFactor);
        params.rightMargin = Math.round(rightMargin * widthScaleFactor);

        params.topMargin = Math.round(topMargin * heightScaleFactor);
        params.bottomMargin = Math.round(bottomMargin * heightScaleFactor);

        textViewToChange.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        LAP.log(getLocalClassName(), "onDestroy", "In");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LAP.log(getLocalClassName(), "onPause", "Hide Screen");
        isActivityVisible = false;
        EventManager mEventManager = eventManager;
        if (mEventManager != null) {
            // Removing the observer on pause pairs with adding it in onResume, so only the visible
            // activity handles events.
            mEventManager.removeObserver(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LAP.log(getLocalClassName(), "onResume", "Show Screen");
        isActivityVisible = true;
        EventManager mEventManager = eventManager;
        if (mEventManager != null) {
            mEventManager.addObserver(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /***
     * Derived class can override if they need to change the init of the TitleBar
     */
    @Override
    public void setContentView(int contentResId) {
        super.setContentView(contentResId);
        // The custom title layout can be set only after the content exists, so each setContentView
        // variant calls this afterwards.
        initializeTitleBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initializeTitleBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeTitleBar();
    }

    private void initializeTitleBar() {
        LAP.log(getLocalClassName(), "initializeTitleBar", "showTitleBar=" + showTitleBar);
        if (showTitleBar) {
            // titleBar stays null when showTitleBar is false, so subclasses must check it before
            // use.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
            titleBar = (TitleBar) findViewById(R.id.titlebar_ctrl);
        }
    }

    @Override
    public void onEventReceived(final short event, final short eventStatus, final Request request, final Response response, final Exception error) {
        if (event == EventManager.UNAUTHORISED_ERROR) {
            // unauthorized: re-authenticate and resend the request
            LAP.error(BrownieActivity.class.getSimpleName(),"onEventReceived","401",response.getResponseBody());
            // Once re-authentication succeeds, the original request is sent again through
            // ConfigManager.
            ApplicationManager.getInstance().getAuthenticationManager().authenticateFireBase(new IAuthenticationCallBack() {
                @Override
                public void OnError(int errorID) {
                    // Error IDs 0 and 1 show the login prompt; any other ID is ignored without
                    // feedback.
                    if (0 == errorID || 1 == errorID) {
                        showLoginRequestUI();
                    }
                }

                @Override
                public void onSuccess() {
                    ConfigManager configManager = ApplicationManager.getInstance().getConfigManager();
                    if (configManager != null && request != null) {
                        configManager.sendRequest(request);
                    }

                }
            }, true);
        } else if (event == EventManager.INTERNAL_SERVER_ERROR) {
            showLogiServerNotReachableDialog();
        } else if (event == EventManager.APP_ALERT_UPDATE) {
            checkForCriticalErrors();
        } else if (event == EventManager.LOGIN_REQUEST) {
            requestLogin();
        }
    }

    protected void showLoginRequestUI() {
        customToast.showToast(getString(R.string.login_required),
                -1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Sign out and ask User to login again
                        ApplicationManager.getInstance().getConfigManager().requestlogin();
                        customToast.dismissToast();
                    }
                }, true);
    }

    private void requestLogin() {
        // Only failure gets feedback, a toast; both success callbacks are left empty.
        mSession.getLoginController().requestLogin(this, new ILoginListener() {
            @Override
            public void onLoginSuccess() {

            }

            @Override
            public void onLoginFailure(int errorCode) {
                customToast.showToast(getString(R.string.login_failed),
                        -1, true);
            }

            @Override
            public void onPostLoginSuccess() {

            }
        });
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    /*** Shows the troubleshoot screen for the first critical error when there is exactly one hub
     * and the alert's read state is not 1.
     */
    protected void checkForCriticalErrors() {
        // Only the first critical error in the list is examined.
        ArrayList<String> criticalErrors = LogsAdapter.getInstance().getCriticalErrors();
        if (criticalErrors != null && criticalErrors.size() > 0) {
            UIAlert uiAlert = LogsAdapter.getInstance().getUiAlert(criticalErrors.get(0));
            if (uiAlert != null) {
                int hubCount = ApplicationManager.getInstance().getConfigManager().getAllBridge().size();
                if (hubCount == 1 && uiAlert.getRead()!= 1) {
                    Intent intent = NotificationHelper.getTroubleShootActivity(uiAlert, this);
                    // A null intent is skipped, so no screen opens.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void showToast(int stringResId) {
        customToast.showToast(getString(stringResId));
    }

    /**
     * Starts the intent; one that no installed app handles, such as a link with an unknown
     * scheme, is ignored.
     */
    protected void startActivityIfHandled(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call dismisses the earlier dialog, then builds and shows a new one, so the field holds
     * the one dialog the button closes.
     */
    protected void showLogiServerNotReachableDialog() {
        if (showLogiServerNotReachableDialog != null) {
            showLogiServerNotReachableDialog.dismiss();
        }
        showLogiServerNotReachableDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
               // The field refers to this dialog when the button is clicked, because a new dialog
               // replaces it only on the next call.
               showLogiServerNotReachableDialog.dismiss();
            }
        });
        // Only the right button is set, so the callback only ever receives 1 and ignores it.
        showLogiServerNotReachableDialog.setHeader(getString(R.string.string_hmm))
                .setBody(getString(R.string.logi_server_issue)).setRightAction(R.string.my_devices_got_it);
        showLogiServerNotReachableDialog.show();
    }

    protected void showToast(CharSequence message) {
        customToast.showToast(message);
    }
}
