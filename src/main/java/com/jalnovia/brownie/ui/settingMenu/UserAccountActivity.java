/*
 * Shows the signed-in user's account screen: avatar, name, email and a password field, with a
 * branch for accounts that signed in through a social provider. The launch extras decide the
 * social mode, and onCreateInstance binds the views from the stored user; it runs again whenever a
 * config change is reported while the screen is in the foreground. Tapping the edit area starts a
 * login flow and sets a flag that onResume consumes to fetch fresh account details and report any
 * change. For social accounts, tapping the password field asks for a login first and then opens
 * the password change screen, whose successful result switches the screen out of social mode.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.ITokenCallBack;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.User;
import com.jalnovia.brownie.ui.OnConfigChangedListener;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.util.AppUtils;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.LoginListener;
import com.garnelix.lip.LoginOptions;
import com.garnelix.lip.account.AccountManager;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;
import com.garnelix.lip.network.IListener;
import com.garnelix.lip.network.ResponseListener;

import logi.BrownieTextView;
import logi.CircleImageView;
import logi.CustomToast;

public class UserAccountActivity extends BrownieActivity implements OnConfigChangedListener {
    private static final String LOG_TAG = "UserAccountActivity";
    private static final String PREF_SAVE_USER_INFO = "save_user_info";
    /**
     * Request code for the password change screen; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int CHANGE_PASSWORD = 1001;
    private static final String IS_SOCIAL_LOGIN = "isSocialLogin";
    private static final String PROVIDER = "provider";
    /**
     * Set just before the edit login flow starts and cleared in onResume, so a resume refreshes
     * account details once per launch of that flow.
     */
    private boolean isAccountInfoLaunched = false;
    private UIAdapter uiAdapter = UIAdapter.getInstance();
    private User user;
    private BrownieTextView accountPassword;
    private boolean isSocialLogin;
    private String provider;
    private BrownieDialog showLoginPermissionDialog;

    /**
     * Registered for the edit flow, but both callbacks are empty; the refresh after that flow is
     * driven by onResume and isAccountInfoLaunched instead.
     */
    private LoginListener listener = new LoginListener() {
        @Override
        public void onLoginSuccess(UserInfo userInfo, AccountToken accountToken) {

        }

        @Override
        public void onLoginError(UserInfo userInfo, @LoginController.LoginErrorReason int errorCode, String errorMessageResId) {

        }
    };
    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * An empty or null provider is not put into the intent, so onCreate then reads provider as
     * null and the info text keeps its layout default.
     */
    public static Intent getStartIntent(Context context, boolean isSocialLogin, final String provider) {
        Intent startIntent = new Intent(context, UserAccountActivity.class);
        startIntent.putExtra(IS_SOCIAL_LOGIN, isSocialLogin);
        if (!TextUtils.isEmpty(provider))
            startIntent.putExtra(PROVIDER, provider);
        return startIntent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        this.showTitleBar = true;
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        // Checked before setContentView, and the return stops the rest of onCreate from touching
        // views that were never inflated.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }
        setContentView(R.layout.user_account_activity);

        final Bundle bundle = getIntent().getExtras();
        // Without extras, isSocialLogin stays false and provider stays null, so the screen behaves
        // as a normal account.
        if (bundle != null) {
            isSocialLogin = bundle.getBoolean(IS_SOCIAL_LOGIN);
            provider = bundle.getString(PROVIDER);
        }

        titleBar.setTitle(R.string.change_password_title).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        onCreateInstance();
    }

    /**
     * Runs from onCreate and again from onConfigChanged. It only ever turns the name and email
     * views visible and never hides them, and setOnClickListener replaces the earlier handlers, so
     * repeated runs stack no listeners.
     */
    private void onCreateInstance() {
        user = AppDataModerator.getInstance().getUser();

        final BrownieTextView accountName = findViewById(R.id.brownie_account_name);
        final BrownieTextView accountEmailID = findViewById(R.id.brownie_account_email);
        final CircleImageView versionHeaderImageView = findViewById(R.id.profile_image);
        final BrownieTextView socialLoginInfoText = findViewById(R.id.social_login_info);
        accountPassword = findViewById(R.id.user_account_pwd);

        // A saved image string is turned into a bitmap for the avatar; without that preference the
        // default icon is set as the background instead.
        if (ApplicationManager.getInstance().getAppPreference().hasPreference(PREF_SAVE_USER_INFO)) {
            versionHeaderImageView.setImageBitmap(AppUtils.stringToBitmap(ApplicationManager.getInstance().getAppPreference().getPreference(PREF_SAVE_USER_INFO, null)));
        } else {
            versionHeaderImageView.setBackgroundResource(R.drawable.default_profile_icon);
        }

        // The name shows only when a first name exists; first "Sam" with last "Lee" gives "Sam
        // Lee", while an empty last name gives just "Sam".
        if (user != null && !TextUtils.isEmpty(user.getFirst())) {
            String name = user.getFirst();
            accountName.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(user.getLast())) {
                name = name + " " + user.getLast();
            }
            accountName.setText(name);
        }
        if (user != null && !TextUtils.isEmpty(user.getEmail())) {
            accountEmailID.setVisibility(View.VISIBLE);
            accountEmailID.setText(user.getEmail());
        }

        final View accountInfoEditLayout = findViewById(R.id.user_account_edit_layout);
        accountInfoEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raised before the login UI appears, so the onResume that follows the return from
                // it triggers getUserInfo.
                isAccountInfoLaunched = true;
                final LoginOptions options = new LoginOptions.Builder()
                        .setIsCreate(false)
                        .setIsPersistToken(false)
                        .setIsValidate(false)
                        .build();
                // The listener is registered before requestLogin so it is in place when the flow
                // reports back.
                LoginController.getInstance().requestFromMS(true);
                LoginController.getInstance().registerLoginListener(listener);
                LoginController.getInstance().requestLogin(UserAccountActivity.this, options, true, false);
            }
        });

        // Social accounts hide the edit area and show which provider they use; the provider text
        // is only filled when a provider was passed.
        if (isSocialLogin) {
            accountInfoEditLayout.setVisibility(View.GONE);
            socialLoginInfoText.setVisibility(View.VISIBLE);
            if (null != provider) {
                socialLoginInfoText.setText(getString(R.string.social_account_info, provider));
            }
            accountPassword.setHint(R.string.type_here);
        }
        // The password field reacts only in social mode; for other accounts a tap does nothing.
        accountPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    if (isSocialLogin) {
                        showSocialLoginPermissionDialog();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so config callbacks reach this screen only
        // while it is in the foreground.
        uiAdapter.unregisterConfigChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiAdapter.registerConfigChangedListener(this);
        if (isAccountInfoLaunched) {
            Log.d(LOG_TAG, "onResume isAccountInfoLaunched" + isAccountInfoLaunched);
            // Cleared before fetching so later resumes without a new edit flow skip the refresh.
            isAccountInfoLaunched = false;
            getUserInfo();
        }
        Log.d(LOG_TAG, "onResume");
    }

    /**
     * The token request starts on a fresh thread; a token with a non-null access token leads to
     * updateUserAccountInfo, and anything else ends the refresh.
     */
    private void getUserInfo() {
        new Thread(() -> {
            ApplicationManager.getInstance().getAuthenticationManager().getAccountToken(new ITokenCallBack<AccountToken>() {
                @Override
                public void onSuccess(AccountToken accountToken) {
                    if (null != accountToken && null != accountToken.getAccessToken()) {
                        updateUserAccountInfo(accountToken.getAccessToken());
                    }
                }

                @Override
                public void OnError(int statusCode) {
                    // Only status code 0 is logged; any other error code ends the refresh without
                    // a trace.
                    if (statusCode == 0) {
                        LAP.error(LOG_TAG, "onResume:getUserInfo", "errorCode :" + statusCode, null);
                    }
                }
            });
        }).start();
    }

    /**
     * Fetches the remote profile with the access token and compares it with the locally stored
     * user to decide whether the app must be told about changed details.
     */
    final void updateUserAccountInfo(String accessToken) {
        AccountManager.getUserInfo(accessToken, new ResponseListener<UserInfo>() {
            @Override
            public void onSuccess(final UserInfo result) {
                // Re-read here because the stored user may have changed since the screen was
                // bound.
                user = AppDataModerator.getInstance().getUser();
                if (null != result && null != user) {
                    if ((!TextUtils.isEmpty(result.getEmail()) && result.getEmail().equalsIgnoreCase(user.getEmail()) == false) ||
                            (!TextUtils.isEmpty(result.getFirstName()) && result.getFirstName().equalsIgnoreCase(user.getFirst()) == false) ||
                            (!TextUtils.isEmpty(result.getLastName()) && result.getLastName().equalsIgnoreCase(user.getLast()) == false)) {
                        // Called once, however many of the three fields differ.
                        ApplicationManager.getInstance(getApplicationContext()).getAuthenticationManager().onUserInfoUpdate();
                        Log.d(LOG_TAG, "authenticationManager.onUserInfoUpdate()");
                    }
                }
            }

            @Override
            public void onError(IListener.ErrorCode errorCode, String errorMessageResId) {
                LAP.log(LOG_TAG, "GetUserInfo Failed", errorCode.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful password change turns a social account into a normal one: the edit
                // area returns, the provider text hides and the hint becomes eight bullet
                // characters.
                if (isSocialLogin) {
                    findViewById(R.id.user_account_edit_layout).setVisibility(View.VISIBLE);
                }
                // Cleared so later password taps no longer open the login dialog and a later
                // onCreateInstance run no longer hides the edit area.
                isSocialLogin = false;
                findViewById(R.id.social_login_info).setVisibility(View.GONE);
                accountPassword.setHint("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
                showToast(R.string.change_password_success);
            }

        }
    }

    @Override
    protected void showToast(int snackBarContent) {
        // A new toast object is built for every message.
        CustomToast mToast = new CustomToast(this);
        mToast.showToast(getString(snackBarContent));
    }

    private void showSocialLoginPermissionDialog() {
        showLoginPermissionDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                // 0 is the left (cancel) action, 1 the right (login) action
                if (actionID == 0) {
                    showLoginPermissionDialog.dismiss();
                } else if (actionID == 1) {
                    showLoginPermissionDialog.dismiss();
                    // Change-claims login prefilled with the stored user's email.
                    final LoginOptions options = new LoginOptions.Builder()
                            .setIsCreate(false)
                            .setChangeClaimsMode(true)
                            .setEmail(user.getEmail())
                            .build();
                    LoginController loginController = LoginController.getInstance();
                    // A new listener is registered each time the login action is chosen.
                    loginController.registerLoginListener(new LoginListener() {
                        @Override
                        public void onLoginSuccess(UserInfo userInfo, AccountToken accountToken) {
                            // Started for result with CHANGE_PASSWORD so its outcome comes back to
                            // onActivityResult; isSocialLogin is true here because the dialog
                            // opens only in social mode.
                            startActivityForResult(ChangePasswordActivity.getStartIntent(getApplicationContext(), isSocialLogin), CHANGE_PASSWORD);
                        }

                        @Override
                        public void onLoginError(UserInfo userInfo, @LoginController.LoginErrorReason int errorCode, String errorMessageResId) {
                            LAP.log("UserAccountDetails", "OnSocialLoginPermission", errorMessageResId);
                        }
                    });
                    loginController.requestLogin(UserAccountActivity.this, options);
                }
            }
        });
        showLoginPermissionDialog.setHeader(getString(R.string.login)).setBody(
                getString(R.string.login_required_for_social_account)).setLeftAction(R.string.cancel).setRightAction(R.string.login);
        showLoginPermissionDialog.show();
    }

    @Override
    public void onTransformationComplete() {

    }

    @Override
    public void onConfigChanged() {
        LAP.log(LOG_TAG, "onConfigChanged", "Update UI");
        // Re-reads the user and re-binds views and click handlers using the current isSocialLogin
        // value. The config arrives on a worker thread, and views are touched on the main one.
        runOnUiThread(this::onCreateInstance);
    }
}
