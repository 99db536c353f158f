/*
 * Screen that fetches the environment configuration and then runs the sign-in request. onCreate
 * can first reset the app's state: it clears the first-login preference, signs out of Firebase,
 * rebuilds the managers, clears the account context and marks the session logged out. It then
 * shows progress, arms a timeout and calls getSetupUrl. The config reply comes back through
 * onEventReceived. On success it stores the URLs and calls requestForLogin; on failure or when the
 * internet is down it shows a dialog that cancels the screen. The pending timeout must be removed
 * once a result arrives or the activity is destroyed.
 */
package com.jalnovia.brownie.ui.intro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.CommonEventHandler;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.ILoginListener;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.garnelix.lip.LipConfiguration;

import logi.BrownieProgress;

import org.json.JSONException;

/**
 * Class to handle the login flow
 */
public class LoginActivity extends BrownieActivity {
    /**
     * Result code set by onLoginFailure whenever the listener reports a nonzero failure type.
     */
    public static final int LOGIN_FAILED = 2;
    public static final int LOGIN_FAILED_WITH_ERROR = 3;
    private final static String TAG = "LoginActivity";
    private static final String CREATE_ACCOUNT = "createAccount";
    private static final String WAIT_FOR_APP_CONFIG_CHANGES = "waitForAppConfigChanges";
    /**
     * Gates the back button: onLoginSuccess clears it, so back presses are ignored until the next
     * event sets it true again.
     */
    private boolean signInProgress = true;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private Handler LoginHandler = new Handler();
    // Reports a timed-out environment config request
    private Runnable loginRunnable = () -> ApplicationManager.getInstance().getConfigManager().sendEvent(EventManager.HTTP_APP_ENV_CONFIG, EventManager.EVENT_ERROR);
    private BrownieProgress brownieProgress;
    private LipConfiguration configuration;
    /**
     * Kept in a field so the dialog's own callback can dismiss it.
     */
    private BrownieDialog showLogiServerNotReachableDialog;
    private ApplicationManager applicationManager;
    private ConfigManager configManager;
    private CommonEventHandler commonEventHandler;
    /**
     * Read from the start intent; it selects the background in onCreate and is passed to
     * requestLogin.
     */
    private boolean isCreateAccount;

    /**
     * Builds the only intent shape onCreate expects, with both flags always present as extras.
     */
    public static Intent getStartIntent(Context context, boolean isCreateAccount, boolean isWaitForAppConfigChange) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(CREATE_ACCOUNT, isCreateAccount);
        intent.putExtra(WAIT_FOR_APP_CONFIG_CHANGES, isWaitForAppConfigChange);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        brownieProgress = new BrownieProgress(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Precondition: launched via getStartIntent, since getExtras() returns null for an intent
        // that carries no extras.
        isCreateAccount = extras.getBoolean(CREATE_ACCOUNT);
        boolean isWaitForAppConfigChange = extras.getBoolean(WAIT_FOR_APP_CONFIG_CHANGES, false);
        mSession = (Session) getApplicationContext();
        // Reset path: sign-out and manager re-initialisation happen before the account context is
        // cleared and the session is marked logged out, all before any config request is made.
        if (isWaitForAppConfigChange) {
            ApplicationManager applicationManager = ApplicationManager.getInstance(getApplicationContext());
            applicationManager.clearPreference("first_login");
            FirebaseAuth.getInstance().signOut();
            applicationManager.destroyManagers();
            applicationManager.init();
            LAP.setAccountContext(null);
            ApplicationManager.getInstance().getAccountPreference().setAccountContext(null);
            mSession.updateIsLogin(false);
        }
        commonEventHandler = new CommonEventHandler(mSession);
        brownieProgress.showText(R.string.login_activity_save_data);
        // Only a plain login gets the translucent background; account creation keeps the layout's
        // own background.
        if (!isCreateAccount) {
            findViewById(R.id.login_parent_view).setBackgroundColor(ContextCompat.getColor(this, R.color.translucentLightBlack));
        }
        // Armed before the request so that a config reply that never arrives still produces an
        // HTTP_APP_ENV_CONFIG error event and reaches the dialog path.
        LoginHandler.postDelayed(loginRunnable, AppConstant.GET_SERVER_URL_TIMEOUT);
        getSetupUrl();

    }

    @Override
    public void onEventReceived(short taskType, short status, Request request, Response response, Exception exception) {
        super.onEventReceived(taskType, status, request, response, exception);
        signInProgress = true;
        // Config change finished: the screen closes with RESULT_OK.
        if (taskType == EventManager.APP_CONFIG_CHANGE_COMPLETE) {
            dismissProgress();
            setResult(Activity.RESULT_OK);
            finish();
        } else if (taskType == EventManager.HTTP_APP_ENV_CONFIG) {
            dismissProgress();
            // Cancels the timeout so it cannot fire later and show the error dialog after a real
            // result.
            LoginHandler.removeCallbacks(loginRunnable);
            if (status == EventManager.EVENT_COMPLETED) {
                if (status == EventManager.EVENT_COMPLETED) {
                    try {
                        LAP.log(TAG, "OnEventReceived : ", "Http app environment Config", "EnvConfig =" + response.getResponseBody());
                        String urls = response.getResponseBody();
                        // The raw response body is stored as base_uri before setEnvUrls parses it;
                        // if parsing throws JSONException, the error is only printed.
                        ApplicationManager.getInstance().getAppPreference().setPreference("base_uri", urls);
                        commonEventHandler.setEnvUrls(urls);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Login is requested after any completed reply, even when parsing the URLs failed.
                requestForLogin();
            } else {
                // Any status other than completed ends here, including the EVENT_ERROR sent by the
                // timeout runnable.
                showLogiServerNotReachableDialog();
            }
        } else if (taskType == EventManager.INTERNET_DOWN) {
            // Losing connectivity also cancels the timeout, so the dialog is shown only once.
            LoginHandler.removeCallbacks(loginRunnable);
            dismissProgress();
            showLogiServerNotReachableDialog();
        }
    }


    @Override
    public void onBackPressed() {
        // Back is honoured only while signInProgress is true; after onLoginSuccess it is
        // swallowed.
        if (signInProgress)
            super.onBackPressed();
    }

    /**
     * Starts the login through the session's controller; the listener callbacks below either
     * update this screen or finish it.
     */
    private void requestForLogin() {
        mSession.getLoginController().requestLogin(this, new ILoginListener() {
            @Override
            public void onLoginSuccess() {
                LAP.log(TAG, "onLoginSuccess", TAG);
                // On success the session is marked logged in and back is blocked, then the screen
                // switches to the yellow background with the logo and black progress text.
                mSession.updateIsLogin(true);
                signInProgress = false;
                findViewById(R.id.login_parent_view).setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.brightYellow));
                findViewById(R.id.logi_logo).setVisibility(View.VISIBLE);
                brownieProgress.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.black));
                brownieProgress.showText(getString(R.string.login_activity_save_data));
            }

            @Override
            public void onPostLoginSuccess() {
                // Firebase is initialised only after the post-login step reports success.
                ApplicationManager.getInstance().initFirebase();
            }

            @Override
            public void onLoginFailure(int failureType) {
                dismissProgress();
                // For failure type 0 no result is set, so the caller receives Android's default
                // RESULT_CANCELED.
                if (failureType != 0) {
                    setResult(LOGIN_FAILED);
                }
                finish();
            }

        }, isCreateAccount);
    }

    @Override
    protected void onDestroy() {
        // Removes a still-pending timeout so it cannot send an error event after the activity is
        // gone.
        LoginHandler.removeCallbacks(loginRunnable);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the progress whenever the screen leaves the foreground.
        dismissProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fetch environment configuration from config service
     */
    public void getSetupUrl() {
        // Caches the managers, points the base URL at Session.BASE_URL, then requests the config;
        // the reply arrives as HTTP_APP_ENV_CONFIG in onEventReceived.
        applicationManager = ApplicationManager.getInstance();
        configManager = applicationManager.getConfigManager();
        applicationManager.setBaseUrl(Session.BASE_URL);
        configManager.environmentConfig("brownie-android");
    }

    @Override
    protected void showLogiServerNotReachableDialog() {
        // Any action on the dialog dismisses progress and the dialog, then finishes the screen
        // with RESULT_CANCELED.
        showLogiServerNotReachableDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int action) {
                dismissProgress();
                setResult(Activity.RESULT_CANCELED);
                showLogiServerNotReachableDialog.dismiss();
                finish();
            }
        });
        showLogiServerNotReachableDialog.setHeader(getString(R.string.string_hmm))
                .setBody(getString(R.string.logi_server_issue))
                .setRightAction(R.string.my_devices_got_it);
        showLogiServerNotReachableDialog.show();
    }

    private void dismissProgress() {
        // The guard allows the call repeatedly from several paths, for example onStop after an
        // event already dismissed the progress.
        if (brownieProgress != null && brownieProgress.isShowing())
            brownieProgress.dismiss();
    }
}
