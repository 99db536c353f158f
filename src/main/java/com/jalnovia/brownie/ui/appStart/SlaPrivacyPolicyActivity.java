/*
 * Shows a titled web page whose title and URL arrive as intent extras, packed by getStartIntent
 * and read back in onCreate. onCreate styles the base class's title bar and passes the URL to
 * startWebView. Its WebViewClient shows a loading overlay on the first resource, hides it when the
 * page finishes, and sends tapped links to other apps. A main-page load error raises a dialog
 * whose only action cancels the result and leaves the screen. The title bar's back icon also
 * leaves through onBackPressed.
 */
package com.jalnovia.brownie.ui.appStart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;

import logi.BrownieProgress;

public class SlaPrivacyPolicyActivity extends BrownieActivity {
    private static final String TAG = SoftwareAgreementActivity.class.getSimpleName();

    private static final String TITLE = "title";
    private static final String URL = "url";

    private WebView softwareAgreementWebView;
    private String title;
    private String url;

    private BrownieDialog showLogiServerNotReachableDialog;

    /**
     * Stores title and url under the TITLE and URL keys that onCreate reads back, so both sides
     * must use the same keys.
     */
    public static Intent getStartIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, SlaPrivacyPolicyActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs; titleBar is used only after that call.
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.software_agreement_activity);
        Bundle bundle = getIntent().getExtras();
        // Without extras, title and url stay null and are passed on as null to the title bar and
        // the WebView.
        if (bundle != null) {
            title = bundle.getString(TITLE);
            url = bundle.getString(URL);
        }
        softwareAgreementWebView = findViewById(R.id.software_agreement_web_view);
        titleBar.setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .setTitle(title)
                .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        titleBar.setTitleBarTextSize(getResources().getDimension(R.dimen.font_16));
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        startWebView(url);
    }

    /**
     * Links tapped inside the page open outside the app. A load error of the page itself ends
     * with the server-unreachable dialog.
     */
    private void startWebView(String url) {
        softwareAgreementWebView.loadUrl(url);
        softwareAgreementWebView.setWebViewClient(new WebViewClient() {
            // Created lazily by onLoadResource and shared with onPageFinished; it lives as long as
            // this client, so the overlay is created at most once per client.
            BrownieProgress brownieProgress;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityIfHandled(intent);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                startActivityIfHandled(intent);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    showLogiServerNotReachableDialog();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showLogiServerNotReachableDialog();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // The null check means only the first loaded resource creates and shows the
                // overlay; later resources skip this block.
                if (brownieProgress == null) {
                    brownieProgress = new BrownieProgress(SlaPrivacyPolicyActivity.this);
                    brownieProgress.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                    brownieProgress.showText(getString(R.string.loading));
                    brownieProgress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The catch also covers the case where onLoadResource never ran and
                // brownieProgress is still null when the page finishes.
                try {
                    if (brownieProgress.isShowing()) {
                        brownieProgress.dismiss();
                        // The page view is made visible only when the overlay was still showing at
                        // this point.
                        softwareAgreementWebView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        softwareAgreementWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void showLogiServerNotReachableDialog() {
        // An earlier dialog is dismissed first, so repeated errors leave one dialog on screen
        // instead of a stack of them.
        if (showLogiServerNotReachableDialog != null) {
            showLogiServerNotReachableDialog.dismiss();
        }
        showLogiServerNotReachableDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                // Whatever actionID arrives, the dialog closes, RESULT_CANCELED goes to any caller
                // that started this screen for a result, and the screen leaves through
                // onBackPressed.
                showLogiServerNotReachableDialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                onBackPressed();
            }
        });
        showLogiServerNotReachableDialog.setHeader(getString(R.string.string_hmm))
                .setBody(getString(R.string.logi_server_issue))
                .setRightAction(R.string.my_devices_got_it);
        showLogiServerNotReachableDialog.show();
    }

    /**
     * The title bar's back icon takes the same path as the system back key.
     */
    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
}
