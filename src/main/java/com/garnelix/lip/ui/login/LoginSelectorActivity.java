/*
 * Drives one sign-in round trip. On first creation it checks its launch intent for a result and,
 * if it finds none, starts LidsLoginActivity; the result later comes back as a new intent. A code
 * is exchanged for an AccountToken, followed by a user-info fetch when the login options ask for
 * validation. The token is then stored if the options say so, LoginController is told of success
 * or an error, and the activity finishes.
 */
package com.garnelix.lip.ui.login;

import android.content.Intent;
import android.os.Bundle;

import com.garnelix.lip.LIPSdk;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.LoginOptions;
import com.garnelix.lip.account.AccountManager;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;
import com.garnelix.lip.network.IListener;
import com.garnelix.lip.network.ResponseListener;

/**
 * Runs one login request: opens LidsLoginActivity, receives the sign-in code (or a cancel) back from
 * it, exchanges the code for tokens, reports to LoginController and finishes.
 */
public class LoginSelectorActivity extends BaseActivity {

    private static final String TAG = "LoginSelectorActivity";

    /** LidsLoginActivity opens the service's account page instead of the sign-in page. */
    public static boolean launchAccountInfo;
    /** LidsLoginActivity opens the sign-in page without its sign-up link. */
    public static boolean launchLidsNoSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The savedInstanceState check stops a recreated activity, for example after rotation,
        // from opening the sign-in screen a second time.
        if (savedInstanceState == null && !handleResult(getIntent())) {
            startActivity(new Intent(this, LidsLoginActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return the result rather than the
        // original launch intent.
        setIntent(intent);
        handleResult(intent);
    }

    /**
     * @return whether the intent carried LidsLoginActivity's result
     */
    private boolean handleResult(Intent intent) {
        String code = intent.getStringExtra(LidsLoginActivity.LIDS_LOGIN_CODE);
        // A code takes precedence, so an intent that carries both a code and the cancel extra
        // follows the exchange path.
        if (code != null) {
            exchangeCode(code);
            return true;
        }
        if (intent.hasExtra(LidsLoginActivity.LIDS_LOGIN_CANCELLED)) {
            LoginController.getInstance().notifyLoginError(LoginController.USER_CANCELLED, "User cancelled");
            finish();
            return true;
        }
        return false;
    }

    private void exchangeCode(String code) {
        LIPSdk.log(TAG, "exchangeCode", "code received");
        AccountManager.exchangeCode(code, new ResponseListener<AccountToken>() {
            @Override
            public void onSuccess(final AccountToken accountToken) {
                final LoginOptions options = LoginController.getInstance().getOptions();
                // Without validation no user-info call is made, and success is reported with a
                // null UserInfo.
                if (!options.isValidate()) {
                    onTokenReady(null, accountToken, options);
                    return;
                }
                AccountManager.getUserInfo(accountToken.getAccessToken(), new ResponseListener<UserInfo>() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        onTokenReady(userInfo, accountToken, options);
                    }

                    @Override
                    public void onError(ErrorCode errorCode, String errorMessage) {
                        fail(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(ErrorCode errorCode, String errorMessage) {
                fail(errorCode, errorMessage);
            }
        });
    }

    private void onTokenReady(UserInfo userInfo, AccountToken accountToken, LoginOptions options) {
        // The token is stored before success is reported, so it is already saved by the time
        // LoginController is notified.
        if (options.isPersistToken()) {
            AccountManager.setCurrentAccountToken(accountToken);
        }
        LoginController.getInstance().notifyLoginSuccess(userInfo, accountToken);
        finish();
    }

    private void fail(IListener.ErrorCode errorCode, String errorMessage) {
        // Only network and timeout errors map to NETWORK_ERROR. Every other code, a null one
        // included, becomes AUTHENTICATION_FAILED.
        int reason = errorCode == IListener.ErrorCode.NETWORK_ERROR || errorCode == IListener.ErrorCode.TIMEOUT
                ? LoginController.NETWORK_ERROR : LoginController.AUTHENTICATION_FAILED;
        LoginController.getInstance().notifyLoginError(reason, errorMessage);
        finish();
    }
}
