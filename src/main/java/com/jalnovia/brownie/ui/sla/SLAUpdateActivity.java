/*
 * Asks the user to accept whichever of the license agreement, privacy policy and terms of service
 * are flagged for display in UiUtils, with one row each holding a checkbox and a linked text. Each
 * linked text opens SlaPrivacyPolicyActivity on a URL built from the web service base and the app
 * language. The three checkbox listeners keep the accept button enabled only while every visible
 * row is checked. Pressing it shows progress and sends the accepted policy names through
 * ConfigManager.acceptPolicy. The ACCEPT_PRIVACY_POLICY reply either clears all three flags and
 * closes the screen or shows a server-unreachable dialog, and Back sends the user to the home
 * screen instead of closing.
 */
package com.jalnovia.brownie.ui.sla;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.appStart.SlaPrivacyPolicyActivity;
import com.jalnovia.brownie.util.AppUtils;
import com.jalnovia.brownie.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logi.BrownieButton;
import logi.BrownieProgress;
import logi.BrownieTextView;

public class SLAUpdateActivity extends BrownieActivity {

    private BrownieProgress brownieProgress;
    private CheckBox acceptSLA;
    private BrownieTextView acceptSlaTextView, privacyPolicyTextView, tosTextView;
    private LinearLayout acceptSLAContainer, acceptPrivacyContainer, acceptTosContainer;
    private BrownieButton acceptSLAButton;
    private CheckBox acceptPrivacy;
    private CheckBox acceptTos;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleBar = true;
        setContentView(R.layout.sla_update_activity);
        titleBar.setBackgroundRes(R.color.lightBlack);
        acceptSLA = findViewById(R.id.accept_sla);
        acceptSlaTextView = findViewById(R.id.accept_sla_text);
        privacyPolicyTextView = findViewById(R.id.accept_privacy_policy_text);
        tosTextView = findViewById(R.id.accept_tos_text);
        acceptSLAContainer = findViewById(R.id.accept_sla_container);
        acceptPrivacyContainer = findViewById(R.id.accept_privacy_policy_container);
        acceptTosContainer = findViewById(R.id.accept_tos_container);
        brownieProgress = new BrownieProgress(this);
        acceptSLAButton = findViewById(R.id.accept_sla_button);
        acceptPrivacy = findViewById(R.id.accept_privacy_policy);
        acceptTos = findViewById(R.id.accept_tos);
        // Both colors resolve to the same resource; the light one colors the link spans and the
        // dark one colors the rest of each message.
        final int lightthemeColor = ContextCompat.getColor(getApplicationContext(), R.color.white);
        final int darkthemeColor = ContextCompat.getColor(getApplicationContext(), R.color.white);
        // Rows are only ever made visible here; the checkbox listeners treat a row whose container
        // is GONE as not required.
        if (UiUtils.isShowSLA()) {
            acceptSLAContainer.setVisibility(View.VISIBLE);
        }
        if (UiUtils.isShowPrivacy()) {
            acceptPrivacyContainer.setVisibility(View.VISIBLE);
        }
        if (UiUtils.isToShowTos()) {
            acceptTosContainer.setVisibility(View.VISIBLE);
        }

        ClickableSpan clickableSpanSLA = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The page title and a URL formatted from the web service base and the current
                // language are passed to the in-app viewer. The other two spans differ only in
                // their title and URL resources.
                startActivity(SlaPrivacyPolicyActivity.getStartIntent(getApplicationContext(), getString(R.string.sla_title),
                        getResources().getString(R.string.sla_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage())));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // super applies the default link styling to the TextPaint, such as the underline,
                // and the color is then replaced with the fixed link color.
                super.updateDrawState(textPaint);
                int color = lightthemeColor;
                textPaint.setColor(color);
            }
        };

        ClickableSpan clickableSpanTos = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startActivity(SlaPrivacyPolicyActivity.getStartIntent(getApplicationContext(), getString(R.string.tos_title),
                        getResources().getString(R.string.tos_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage())));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                int color = lightthemeColor;
                textPaint.setColor(color);
            }
        };

        ClickableSpan clickableSpanTPP = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startActivity(SlaPrivacyPolicyActivity.getStartIntent(getApplicationContext(), getString(R.string.privacy_title),
                        getResources().getString(R.string.privacy_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage())));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                int color = lightthemeColor;
                textPaint.setColor(color);
            }
        };

        setMessageTextWithLink(getString(R.string.sla_sla), clickableSpanSLA, darkthemeColor, acceptSlaTextView);
        setMessageTextWithLink(getString(R.string.sla_privacy), clickableSpanTPP, darkthemeColor, privacyPolicyTextView);
        setMessageTextWithLink(getString(R.string.sla_tos), clickableSpanTos, darkthemeColor, tosTextView);

        // The accept button is enabled only when every visible checkbox is checked
        acceptSLA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // && binds tighter than ||, so each bracket reads as visible-and-checked or gone,
                // and b is this box's new state. For example, with privacy GONE and ToS visible
                // and checked, checking SLA enables the button and unchecking it disables it.
                if (b && (acceptPrivacyContainer.getVisibility() == View.VISIBLE && acceptPrivacy.isChecked()
                        || acceptPrivacyContainer.getVisibility() == View.GONE)
                        && (acceptTosContainer.getVisibility() == View.VISIBLE && acceptTos.isChecked()
                        || acceptTosContainer.getVisibility() == View.GONE)) {
                    toEnableSla();
                } else {
                    toDisableSla();
                }
            }
        });

        acceptPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same rule seen from the privacy box: the SLA and ToS rows must each be checked
                // or GONE.
                if (b && (acceptSLAContainer.getVisibility() == View.VISIBLE && acceptSLA.isChecked()
                        || acceptSLAContainer.getVisibility() == View.GONE)
                        && (acceptTosContainer.getVisibility() == View.VISIBLE && acceptTos.isChecked()
                        || acceptTosContainer.getVisibility() == View.GONE)) {
                    toEnableSla();
                } else {
                    toDisableSla();
                }
            }
        });

        acceptTos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same rule seen from the ToS box, checking the privacy and SLA rows.
                if (b && (acceptPrivacyContainer.getVisibility() == View.VISIBLE && acceptPrivacy.isChecked()
                        || acceptPrivacyContainer.getVisibility() == View.GONE)
                        && (acceptSLAContainer.getVisibility() == View.VISIBLE && acceptSLA.isChecked()
                        || acceptSLAContainer.getVisibility() == View.GONE)) {
                    toEnableSla();
                } else {
                    toDisableSla();
                }
            }
        });

        acceptSLAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The progress text stays on screen until the ACCEPT_PRIVACY_POLICY reply
                // dismisses it.
                brownieProgress.showText(getString(R.string.provision_almost_there));
                List<String> array = new ArrayList<>();
                // Names are added in a fixed order, only for rows flagged for display, and each is
                // wrapped in literal double quotes. For example, SLA and ToS flagged give the two
                // entries "eula" and "tos" with their quotes.
                if (UiUtils.isShowSLA()) {
                    array.add("\"eula\"");
                }
                if (UiUtils.isShowPrivacy()) {
                    array.add("\"privacy\"");
                }
                if (UiUtils.isToShowTos()) {
                    array.add("\"tos\"");
                }
                // toArray already yields an array of the list's size, so copyOf returns a
                // same-length copy with the same entries.
                String[] acceptArray = Arrays.copyOf(array.toArray(new String[array.size()]), array.size());
                final ConfigManager configManager = ApplicationManager.getInstance().getConfigManager();
                configManager.acceptPolicy(acceptArray);
            }
        });
    }

    private void setMessageTextWithLink(final String stMessage, ClickableSpan clickableSpan, int darkthemeColor, BrownieTextView messageTextView) {
        SpannableStringBuilder ssBuilder;
        String[] messageArray = stMessage.split("\uff0d", 6);
        ssBuilder = new SpannableStringBuilder();
        if (messageArray.length > 0) {
            for (String str : messageArray) {
                if (TextUtils.isEmpty(str))
                    continue;
                // Parts starting with this marker become the clickable link
                if ((str.charAt(0)) == '\u0340') {
                    SpannableString spannableString = new SpannableString(str.substring(1));
                    if (str.charAt(0) == '\u0340') {
                        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    ssBuilder.append(spannableString);
                } else {
                    SpannableString spannableString = new SpannableString(str);
                    ssBuilder.append(spannableString);
                }
            }
            messageTextView.setText(ssBuilder);
        } else {
            messageTextView.setText(stMessage);
        }
        messageTextView.setTextColor(darkthemeColor);
        // LinkMovementMethod makes the span's onClick respond to taps, and the transparent
        // highlight hides the tap selection color over the link.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setHighlightColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
    }

    @Override
    public void onEventReceived(final short id, final short status, final Request request, final Response response, final Exception ex) {
        super.onEventReceived(id, status, request, response, ex);
        switch (id) {
            // accept policy reply
            case EventManager.ACCEPT_PRIVACY_POLICY:
                // Progress is dismissed for both outcomes; other statuses dismiss it without
                // changing the screen.
                brownieProgress.dismiss();
                if (status == EventManager.EVENT_COMPLETED) {
                    // All three flags are cleared, not just the ones shown, before the screen
                    // closes.
                    UiUtils.setToShowSLA(false);
                    UiUtils.setToShowPrivacy(false);
                    UiUtils.setToShowTos(false);
                    finish();
                } else if (status == EventManager.EVENT_ERROR) {
                    // On failure the screen stays open with the checkboxes as they were, so the
                    // accept button can be pressed again.
                    showLogiServerNotReachableDialog();
                    LAP.error("SLA Update", "onEventReceived", "E0028", "Sla-Policy Accepted failed");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        final Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
    }

    /**
     * Enabled state and background change together: white when enabled, opaqueWhite when disabled.
     */
    private void toEnableSla() {
        acceptSLAButton.setEnabled(true);
        acceptSLAButton.setBackgroundResource(R.color.white);
    }

    private void toDisableSla() {
        acceptSLAButton.setEnabled(false);
        acceptSLAButton.setBackgroundResource(R.color.opaqueWhite);
    }
}
