/*
 * Starts a login through the library's shared LoginController and relays the outcome to an
 * ILoginListener. Each request builds LoginOptions, registers a one-shot LoginListener and then
 * calls requestLogin on the library. A successful library login first calls onLoginSuccess, then
 * starts the app's Firebase authentication, whose result arrives as onPostLoginSuccess or
 * onLoginFailure. A library error goes straight to onLoginFailure.
 */
package com.jalnovia.brownie.common;

import android.app.Activity;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.auth.IAuthenticationCallBack;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.LoginListener;
import com.garnelix.lip.LoginOptions;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;

public final class BrownieLoginController {
    private static BrownieLoginController INSTANCE;
    private LoginController loginCtrl;

    /**
     * Lazily creates the shared instance, checking again under the class lock before constructing
     * it.
     */
    public static BrownieLoginController getInstance() {
        if (INSTANCE == null)
            synchronized (BrownieLoginController.class) {
                if (INSTANCE == null)
                    INSTANCE = new BrownieLoginController();
            }
        return INSTANCE;
    }

    public void requestLogin(Activity ctx, final ILoginListener loginListener) {
            // Defaults to signing in to an existing account rather than creating one.
            requestLogin(ctx, loginListener, false);
    }

    public void requestLogin(Activity ctx, final ILoginListener loginListener, boolean isCreateAccount) {
        loginCtrl = LoginController.getInstance();
        // Account creation gets no prefilled email. Otherwise the stored app user's email is
        // passed when the whole manager chain down to getApp is non-null, and null is passed when
        // it is not.
        String email = isCreateAccount ? null : (ApplicationManager.getInstance() != null
                && ApplicationManager.getInstance().getConfigManager() != null &&
                ApplicationManager.getInstance().getConfigManager().getAppDataModerator() != null &&
                ApplicationManager.getInstance().getConfigManager().getAppDataModerator().getApp() != null) ?
                ApplicationManager.getInstance().getConfigManager().getAppDataModerator().getApp().getUser().getEmail() : null;
        LoginOptions options = new LoginOptions.Builder().setIsCreate(isCreateAccount).setIsPersistToken(true)
                .setIsValidate(true).setEmail(email).build();

        // Registered before requestLogin is called, so the callback is in place before the library
        // can report any outcome.
        loginCtrl.registerLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo, final AccountToken accountToken) {
                loginListener.onLoginSuccess();
                ApplicationManager.getInstance().getAuthenticationManager().authenticateFireBase(new IAuthenticationCallBack() {
                    @Override
                    public void OnError(final int exception) {
                        loginListener.onLoginFailure(exception);
                    }

                    @Override
                    public void onSuccess() {
                        loginListener.onPostLoginSuccess();
                    }
                }, true);
                // The registration is reset to null after each outcome; on success this happens
                // only after the Firebase request has been started.
                loginCtrl.registerLoginListener(null);
            }

            @Override
            public void onLoginError(UserInfo userInfo, int errCode, String errMsg) {
                loginListener.onLoginFailure(errCode);
                loginCtrl.registerLoginListener(null);
            }
        });
        loginCtrl.requestLogin(ctx, options);
    }

}
