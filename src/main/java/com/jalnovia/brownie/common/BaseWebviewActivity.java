/*
 * Shows a web page under the app's title bar. The launching intent's extras supply the title
 * ("BaseWebViewTitle") and the URL ("BaseWebViewUrl"). Links load inside the same WebView. A
 * progress indicator appears on the first resource load and closes when a page finishes. Back
 * steps through the WebView history before leaving the screen.
 */
package com.jalnovia.brownie.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;

import logi.BrownieProgress;

public class BaseWebviewActivity extends BrownieActivity {

    private WebView baseWebView;
    private final static String TAG = "Base WebView Activity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, because BrownieActivity reads it there to request the
        // custom title window feature.
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        // The BrownieActivity override of setContentView also initializes titleBar, so titleBar
        // can be used only after this call.
        setContentView(R.layout.base_webview_activity);
        baseWebView = findViewById(R.id.base_web_view);
        titleBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightBlack));
        Bundle extras = getIntent().getExtras();
        // With no extras, the title stays unset and nothing is loaded.
        if (extras != null) {
            titleBar.setTitle(extras.getString("BaseWebViewTitle"));
            String url = extras.getString("BaseWebViewUrl");
            startWebView(url);
        }
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);

    }

    private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
            // The slide-down animation takes effect when onBackPressed finishes the activity; when
            // the WebView only steps back in its history, no transition is pending.
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
    };

    private void startWebView(String url) {
        //Create new webview Client to show progress dialog
        //When opening a url or click on link

        baseWebView.setWebViewClient(new WebViewClient() {
            // Created only once per client, so after the first page finishes, later page loads do
            // not call showText again.
            BrownieProgress brownieProgress;
            //If you will not use this method url links are opeen in new brower not in webview
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

            //Show loader on url load
            public void onLoadResource(WebView view, String url) {
                if (brownieProgress == null) {
                    brownieProgress = new BrownieProgress(BaseWebviewActivity.this);
                    brownieProgress.setTextColor(getResources().getColor(R.color.black));
                    brownieProgress.showText(getString(R.string.loading));
                }
            }
            public void onPageFinished(WebView view, String url) {
                try {
                    // The catch also covers a page that finishes before any resource load has
                    // created the indicator.
                    if (brownieProgress.isShowing()) {
                        brownieProgress.dismiss();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        });

        // Javascript inabled on webview
        baseWebView.getSettings().setJavaScriptEnabled(true);

        baseWebView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        if (baseWebView.canGoBack()) {
            baseWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
