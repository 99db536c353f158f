/*
 * Decides what text the lock-confirmation dialogs show, using string resources and the bridge list
 * from the UIAdapter singleton, and turns that HTML text into Spanned for showDialog, which fills
 * a caller-supplied BrownieDialog. It also shows a Wi-Fi-required dialog and builds a support Uri.
 * toShowSLAAndPolicy checks the EULA, privacy and terms timestamps from the app config against the
 * app's stored values and the current time. It records the result in three static flags that it
 * only ever sets to true, so they stay true across calls until a setter clears them.
 */
package com.jalnovia.brownie.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.AppConfigPolicies;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIBridge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class for all ui utility related stuffs.
 */
public class UiUtils {

    /**
     * Holds the most recently created Wi-Fi dialog. Nothing in this class reads it after
     * showEnableWiFiDialog returns.
     */
    private static BrownieDialog showEnableWiFiDialog;
    /**
     * These flags are raised by toShowSLAAndPolicy and read through the getters. Only the setters
     * can lower them again.
     */
    private static boolean toShowSLA , toShowPrivacy,toShowTos;

    /**
     * Method to show confirmation dialog for lock bridge & switches click.
     *
     * @param buttonName
     * @param mContext
     */
    public static void showConformDialogForLock(BrownieDialog alertDialog, final String buttonName, Context mContext) {

        Spanned msgForSwitchLock = getSpannedText(mContext.getString(R.string.lock_switch_alert, buttonName));
        Spanned msgForBridgeLock = null;
        // With more than one bridge, the names are joined by getMultipleBridgeName. Otherwise
        // getBridgeName picks the last-seen bridge, the sole bridge, or the generic plural word.
        if (UIAdapter.getInstance().getUiBridges().size() > 1)
            msgForBridgeLock = getSpannedText(getMultipleBridgeName(mContext,false));
        else
            msgForBridgeLock = getSpannedText(mContext.getString(R.string.lock_bridge_alert, getBridgeName(mContext)));

        // Both messages are built first, and then one is picked. The switch message is used when a
        // bridge is enabled, and the bridge message otherwise.
        Spanned descriptionMsg = (UIAdapter.getInstance().isBridgeEnable() == true) ? msgForSwitchLock : msgForBridgeLock;
        showDialog(alertDialog, mContext.getString(R.string.string_hmm), descriptionMsg);
    }

    /**
     * Method to show confirmation dialog for only button lock/unlock.
     *
     * @param buttonName
     * @param mContext
     */
    public static void showConformDialogForButtonLock(BrownieDialog alertDialog, final String buttonName, Context mContext) {

        Spanned msgForSwitchLock = getSpannedText(mContext.getString(R.string.lock_switch_alert, buttonName));
        showDialog(alertDialog, mContext.getString(R.string.string_hmm), msgForSwitchLock);
    }

    /**
     * Method to show confirmation dialog for only bridge lock/unlock.
     *
     * @param bridgeName
     * @param mContext
     */
    public static void showConformDialogForBridgeLock(BrownieDialog alertDialog, final String bridgeName, Context mContext) {
        Spanned msgForBridgeLock = getSpannedText(mContext.getString(R.string.lock_bridge_alert, bridgeName));
        showDialog(alertDialog, mContext.getString(R.string.string_hmm), msgForBridgeLock);
    }

    /**
     * Method to show the dialog for Multi bridges and button lock
     *
     * @param alertDialog
     * @param buttonName
     * @param mContext
     */
    public static void showConformDialogForMultiBridgeAndButtonLock(BrownieDialog alertDialog, final String buttonName, Context mContext) {

        String descriptionMsg = null;
        final ArrayList<UIBridge> mBridgeList = UIAdapter.getInstance().getUiBridges();
        // The index runs from 1 to the list size. For bridges A, B and C, the message becomes "A",
        // then "A,B", and at i=3 the multiple-bridge format is filled with "A,B", "C" and the
        // button name. With an empty list the loop does not run and descriptionMsg stays null.
        for (int i = 1; i <= mBridgeList.size(); i++) {

            if (mBridgeList.size() == 1) {
                descriptionMsg = mContext.getString(R.string.lock_bridge_and_button_alert_for_single, UIAdapter.getInstance().getUiBridges().get(i - 1).getName(), buttonName);
                break;
            }

            // The last-index check runs before the joining branches. The else-if below excludes
            // the last index, so the formatted string is not overwritten.
            if (i == mBridgeList.size())
                descriptionMsg = mContext.getString(R.string.lock_bridge_and_button_alert_for_multiple, descriptionMsg, (UIAdapter.getInstance().getUiBridges().get(i - 1).getName()), buttonName);

            if (i == 1)
                descriptionMsg = UIAdapter.getInstance().getUiBridges().get(i - 1).getName();
            else if (i != mBridgeList.size())
                descriptionMsg = descriptionMsg + "," + UIAdapter.getInstance().getUiBridges().get(i - 1).getName();

        }

        Spanned finalDescriptionMsg = getSpannedText(descriptionMsg);
        showDialog(alertDialog, mContext.getString(R.string.string_hmm), finalDescriptionMsg);

    }

    public static String getBridgeName(Context mContext) {

        // getLastSeenBridge gives an index into the bridge list, and -1 means no bridge was last
        // seen.
        String bridgeName = UIAdapter.getInstance().getLastSeenBridge() != -1 ?
                UIAdapter.getInstance().getUiBridges().get(UIAdapter.getInstance().getLastSeenBridge()).getName() :
                (UIAdapter.getInstance().getUiBridges().size() == 1 ?
                        UIAdapter.getInstance().getUiBridges().get(0).getName() : mContext.getString(R.string.bridges));

        return bridgeName;
    }

    public static String getMultipleBridgeName(Context mContext,boolean isForFullScreen) {

        final ArrayList<UIBridge> mBridgeList = UIAdapter.getInstance().getUiBridges();
        String descriptionMsg = null;
        int formatResId = isForFullScreen ? R.string.notification_bridge_locked_msg_for_multiple : R.string.lock_bridge_alert_for_multiple;
        // This is the same joining scheme without the single-bridge break. With one bridge, i=1 is
        // both the last and the first index. The format is first filled with a null prefix, then
        // the i==1 branch replaces it, so the result is the bare name. For bridges A and B, the
        // result is the format filled with "A" and "B".
        for (int i = 1; i <= mBridgeList.size(); i++) {

            if (i == mBridgeList.size())
                descriptionMsg = mContext.getString(formatResId, descriptionMsg, (UIAdapter.getInstance().getUiBridges().get(i - 1).getName()));

            if (i == 1)
                descriptionMsg = UIAdapter.getInstance().getUiBridges().get(i - 1).getName();
            else if (i != mBridgeList.size())
                descriptionMsg = descriptionMsg + "," + UIAdapter.getInstance().getUiBridges().get(i - 1).getName();

        }

        return descriptionMsg;

    }

    /**
     * Method to show the dailog
     *
     * @param alertDialog
     * @param header
     * @param description
     */
    private static void showDialog(BrownieDialog alertDialog, String header, Spanned description) {
        // The header and body change from call to call, while the left and right action labels are
        // fixed. What the actions do is up to the callback the dialog was built with.
        alertDialog.setHeader(header)
                .setBody(description)
                .setLeftAction(R.string.my_devices_got_it)
                .setRightAction(R.string.support);
        alertDialog.show();
    }

    public static Spanned getSpannedText(String htmlString) {
        // The two-argument fromHtml with legacy mode is used from API 24 (Nougat) onward, and the
        // one-argument form on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(htmlString);
    }

    /**
     * Method to show dialog which says wifi is required to do XXXX action
     *
     * @param activity
     */
    public static void showEnableWiFiDialog(Activity activity) {

        // Kept in a static field, and each call replaces it. Each callback dismisses the dialog it
        // was created with, whichever action is pressed.
        final BrownieDialog[] dialog = new BrownieDialog[1];
        // The one-element array lets the anonymous callback refer to the dialog that is still
        // being constructed in this same expression.
        dialog[0] = showEnableWiFiDialog = new BrownieDialog(activity, new IDialogCallBack() {
            @Override
            public void triggerAction(int id) {
                dialog[0].dismiss();
            }
        });

        // Only a right action is set, so the dialog offers a single button.
        showEnableWiFiDialog.setHeader(activity.getString(R.string.no_wifi))
                .setBody(activity.getString(R.string.wifi_not_available))
                .setRightAction(R.string.my_devices_got_it);

        showEnableWiFiDialog.show();
    }


    /**
     * Get support url based on the types of the known bridges.
     *
     * @param context
     * @return support url to be browsed
     */
    public static Uri getSupportUrl(Context context) {
        Uri supportUrl = null;
        // Last argument is 2 when any MFi bridge exists, 1 otherwise
        if (UIAdapter.getInstance().hasAnyMFiBridges()) {
            // The format is filled with the web service base URL, the app language and the
            // bridge-type flag.
            supportUrl = Uri.parse(context.getResources().getString(R.string.support_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage(), 2));
        } else {
            supportUrl = Uri.parse(context.getResources().getString(R.string.support_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage(), 1));
        }
        return supportUrl;
    }

    public static boolean toShowSLAAndPolicy() {
        Date startdate = null;
        // The current time is formatted and parsed again in UTC with second precision, which drops
        // the milliseconds. If parsing fails, startdate stays null and every enable-at-time check
        // below becomes false.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            startdate = df.parse(df.format(new Date())) ;
        } catch (ParseException e) {
            LAP.exception("UIUtils","To ShowSLAandPolicy",e);
        }

        // With no config policies, the method returns false without touching the flags, even if
        // they were raised earlier.
        if(AppDataModerator.getInstance().getAppConfig().getPolicies() == null)
            return false;
        // Each config value is compared with startdate.getTime() below, so it is read as epoch
        // milliseconds.
        Long enableAtEULA = AppDataModerator.getInstance().getAppConfig().getPolicies().getEula();
        Long privacyPolicy = AppDataModerator.getInstance().getAppConfig().getPolicies().getPrivacy();
        Long enableTos = AppDataModerator.getInstance().getAppConfig().getPolicies().getTos();

        Long appEula = null;
        Long appTos = null;
        Long appPrivacy  = null;

        // When the app has no stored policies, all three app values stay null, and any config
        // policy already in effect gets flagged.
        AppConfigPolicies policies = AppDataModerator.getInstance().getApp().getPolicies();
        // A policy is in effect when its config time is non-null, non-zero and not later than now.
        // For example, a value of 1000 with now at 2000 gives true, and a value of 0 gives false.
        boolean eulaEnableAtTime = (enableAtEULA != null && enableAtEULA != 0 && startdate != null &&
                enableAtEULA <= startdate.getTime());
        boolean privacyEnableAtTime = (privacyPolicy != null && privacyPolicy != 0 && startdate != null &&
                privacyPolicy <= startdate.getTime());
        boolean tosEnableAtTime = (enableTos != null && enableTos != 0 && startdate != null &&
                enableTos <= startdate.getTime());

        if (policies !=  null) {
            appEula = policies.getEula();
            appPrivacy = policies.getPrivacy();
            appTos = policies.getTos();
        }
        boolean isEULAUpdate = false;
        boolean isTosUpdated = false;
        boolean isPolicyUpadated = false;
        // An update means the config time is newer than the app's stored time. For example, config
        // 5000 against app 4000 counts as an update, while equal values do not.
        if(appEula != null && enableAtEULA != null && eulaEnableAtTime) {
            try {
                isEULAUpdate = enableAtEULA > appEula ? true : false;
            } catch (Exception e) {
                LAP.exception("SLAupdate", "toShowSLA", e);
            }
        }
        if (appTos != null && enableTos!= null && tosEnableAtTime) {
            try {
                isTosUpdated = enableTos > appTos ? true : false;
            } catch (Exception e) {
                LAP.exception("TOSUpdate", "toShowTos", e);
            }
        }
        if (appPrivacy  != null && privacyPolicy != null && privacyEnableAtTime) {
            try {
                isPolicyUpadated = privacyPolicy > appPrivacy  ? true : false;
            } catch (Exception e) {
                LAP.exception("Privacy Policy", "toShowSLA", e);
            }
        }
        // A flag is raised when the policy is in effect and the app either has no stored value or
        // holds an older one. A flag is never cleared here.
        if((appEula == null || isEULAUpdate) && eulaEnableAtTime) {
            setToShowSLA(true);
        }
        if((appPrivacy  == null || isPolicyUpadated) && privacyEnableAtTime) {
            setToShowPrivacy(true);
        }
        if((appTos == null || isTosUpdated) && tosEnableAtTime) {
            setToShowTos(true);
        }
        // This returns the combined flags, so a flag raised on an earlier call still makes the
        // result true.
        return (isShowPrivacy() || isShowSLA() || isToShowTos() ) == true ? true : false;
    }

    public static boolean isShowSLA() {
        return toShowSLA;
    }

    /**
     * This setter and the other two are the only way the flags are lowered.
     */
    public static void setToShowSLA(boolean toShowSLA) {
        UiUtils.toShowSLA = toShowSLA;
    }
    public static boolean isShowPrivacy() {
        return toShowPrivacy;
    }

    public static void setToShowPrivacy(boolean toShowPrivacy) {
        UiUtils.toShowPrivacy = toShowPrivacy;
    }
    public static boolean isToShowTos() {
        return toShowTos;
    }

    public static void setToShowTos(boolean toShowTos) {
        UiUtils.toShowTos = toShowTos;
    }
}
