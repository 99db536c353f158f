/*
 * Loads a web page built from the sla_url string resource and lets the user move on to
 * PairBridgeAndNetworkActivity through a footer. The footer appears only after the page finishes
 * loading while the loading overlay is still up. Tapped links leave the app through ACTION_VIEW
 * intents. Back first walks the WebView's history and otherwise returns to GetStartedActivity. The
 * server-unreachable dialog, raised on a main-page load error, also returns to GetStartedActivity.
 */
package com.jalnovia.brownie.ui.appStart;

import android.app.Activity;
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
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.PairBridgeAndNetworkActivity;
import com.jalnovia.brownie.util.AppUtils;

import logi.BrownieProgress;

public class SoftwareAgreementActivity extends BrownieActivity {

    private static final String TAG = SoftwareAgreementActivity.class.getSimpleName();

    private WebView softwareAgreementWebView;

    private BrownieDialog showLogiServerNotReachableDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees it when its onCreate runs and
        // sets up titleBar.
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.software_agreement_activity);
        softwareAgreementWebView = findViewById(R.id.software_agreement_web_view);
        titleBar.setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.white))
                .setTitle(getString(R.string.sla_title))
                .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        titleBar.setTitleBarTextSize(getResources().getDimension(R.dimen.font_16));
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        // sla_url is a format string; Session.WEB_SERVICE_URL and AppUtils.getLanguage() fill its
        // placeholders in that order, so the page follows the configured server and the app
        // language.
        startWebView(getResources().getString(R.string.sla_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage()));
        // The footer opens pairing with a right slide; finish removes this screen from the back
        // stack, so back from pairing does not land here.
        findViewById(R.id.software_agreement_footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PairBridgeAndNetworkActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });
    }

    private void startWebView(String url) {
        softwareAgreementWebView.loadUrl(url);
        softwareAgreementWebView.setWebViewClient(new WebViewClient() {
            // Created on the first onLoadResource call and read in onPageFinished; there is one
            // per client, so the overlay appears once per page setup.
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
                if (brownieProgress == null) {
                    brownieProgress = new BrownieProgress(SoftwareAgreementActivity.this);
                    brownieProgress.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                    brownieProgress.showText(getString(R.string.loading));
                    brownieProgress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // A still-null brownieProgress, when no resource was loaded before the page
                // finished, ends in the catch, and the footer stays hidden.
                try {
                    if (brownieProgress.isShowing()) {
                        brownieProgress.dismiss();
                        // The footer and page are shown together, and only when the overlay was
                        // still up, so the user cannot move on before the page has loaded.
                        findViewById(R.id.software_agreement_footer).setVisibility(View.VISIBLE);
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
    public void onBackPressed() {
        // Steps back through pages inside the WebView before leaving the screen.
        if (softwareAgreementWebView.canGoBack()) {
            softwareAgreementWebView.goBack();
        } else {
            // At the start of the history, back opens GetStartedActivity with a left slide and
            // finishes this screen instead of the default back behavior.
            startActivity(new Intent(this, GetStartedActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }
    }

    @Override
    protected void showLogiServerNotReachableDialog() {
        // Dismissing the previous dialog keeps repeated errors from stacking dialogs.
        if (showLogiServerNotReachableDialog != null) {
            showLogiServerNotReachableDialog.dismiss();
        }
        showLogiServerNotReachableDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                // Any action ends the same way as back at the start of history: RESULT_CANCELED is
                // set, GetStartedActivity starts and this screen finishes.
                showLogiServerNotReachableDialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                Intent intent = new Intent(getApplicationContext(), GetStartedActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });
        showLogiServerNotReachableDialog.setHeader(getString(R.string.string_hmm))
                .setBody(getString(R.string.logi_server_issue))
                .setRightAction(R.string.my_devices_got_it);
        showLogiServerNotReachableDialog.show();
    }

    /**
     * The title bar back icon calls onBackPressed, so it also walks the WebView history first.
     */
    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
}
