/*
 * Runs one authorization attempt as an activity and passes its outcome to the listener held by
 * LoginController. On first creation it builds an AuthorizeRequest from the launching intent's
 * extras. It hands that request to a SocialLoginController, with itself as the callback target.
 * Lifecycle events go on to that controller, and progress callbacks show or dismiss a dialog.
 * Success and error both finish the activity and notify the listener if one is set.
 */
package com.garnelix.lip.authorize;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garnelix.lip.AuthorizeListener;
import com.garnelix.lip.LIPSdk;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.account.model.AuthorizeRequest;
import com.garnelix.lip.account.model.SocialIdentity;
import com.garnelix.lip.ui.common.ProgressDialog;
import com.garnelix.lip.ui.login.BaseActivity;
import com.garnelix.lip.ui.login.SocialLoginController;
import com.garnelix.lip.ui.social.listeners.SocialClientListener;

public class AuthorizeSelectorActivity extends BaseActivity implements SocialClientListener {

    private SocialLoginController controller;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake only when an app configuration exists and asks for it.
        if (getWindow() != null && LIPSdk.getAppConfiguration() != null &&
                LIPSdk.getAppConfiguration().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // This runs only on first creation. After a restore the controller stays null, so the
        // lifecycle forwarding below skips it.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            AuthorizeRequest request = null;
            // Without extras the request stays null and is passed on as null.
            if(bundle != null) {
                String prodName = bundle.getString(AuthorizeRequest.PROD_NAME);
                String serialNumber = bundle.getString(AuthorizeRequest.SERIAL_NUMBER);
                String codeChallange = bundle.getString(AuthorizeRequest.CODE_CHALLANGE);
                String challangeMethod = bundle.getString(AuthorizeRequest.CHALLANGE_METHOD);
                String provider = bundle.getString(AuthorizeRequest.PROVIDER);
                request = new AuthorizeRequest(provider, prodName, serialNumber);
                request.setChallangeIno(codeChallange, challangeMethod);
            }
            controller = new SocialLoginController();
            controller.requestAuthorize(this, request, this);
        }
    }

    /**
     * Stores the new intent so getIntent returns it. Its extras are not read again, because only
     * onCreate builds the request.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
        if (controller != null) {
            controller.onStop();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.requestLogout();
        }
    }

    @Override
    public void onSocialLoginSuccess(SocialIdentity socialIdentity) {
        dismissProgressDialog();

        // The listener is fetched before finish and notified after it, while error reporting
        // notifies first and then finishes.
        AuthorizeListener listener = LoginController.getInstance().getAuthListener();
        finish();
        if(listener!= null){
            listener.onAuthorizeSuccess(socialIdentity);
        }

    }

    @Override
    public void onSocialLoginProgress(String message) {
        // TextUtils.isEmpty treats null like an empty string, so either one closes the dialog.
        if (!TextUtils.isEmpty(message)) {
            showProgressDialog(message);
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    public void onSocialLoginCancel() {
        // Cancellation reaches the caller as an error with code 13 and a fixed message.
        onSocialLoginError(13, "User Cancelled");
    }

    @Override
    public void onSocialLoginError(int failureCode, String message) {
        AuthorizeListener listener = LoginController.getInstance().getAuthListener();
        if(listener!= null){
            listener.onAuthorizeError(failureCode, message);
        }
        finish();

    }


    /**
     * Updates the title of a dialog that is already showing. If there is no dialog and the
     * activity is not finishing, it creates a non-cancelable one. A dialog that exists but is not
     * showing is left alone.
     */
    private void showProgressDialog(String message) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.setProgressTitle(message);
        } else if (null == progressDialog && !isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressTitle(message);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The reference is cleared even when nothing was showing, so the next progress message
        // builds a fresh dialog.
        progressDialog = null;
    }


}
