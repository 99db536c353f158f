/*
 * Turns alert records into what the user sees and where a tap leads. getTroubleShootActivity
 * picks, by alert code, which screen an alert opens and packs the extras that screen reads;
 * getThirdPartyIntent opens an external app or its store listing; and getAction, getMessage and
 * getAlertMessage map the same codes to string resources. getDurationBreakdown renders an elapsed
 * time as one coarse relative phrase. Every method is static and keeps no state of its own: each
 * reads shared state through the ApplicationManager, UIAdapter and AppDataModerator singletons,
 * and getTroubleShootActivity also writes to it by flagging a gateway as in error.
 */
package com.jalnovia.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.Alert;
import com.jalnovia.brownie.troubleshoot.BridgeTroubleShootActivity;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.discoveryDevice.MyDevicesActivity;
import com.jalnovia.brownie.ui.model.UIAlert;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;
import com.jalnovia.brownie.ui.troubleshoot.AlertInformationActivity;

import java.util.concurrent.TimeUnit;

public class NotificationHelper {

    public static final String TYPE_WARN = "warn";
    public static final String TYPE_ERROR = "error";

    /**
     * Codes are matched case-sensitively with equals, and the first matching branch wins. Null
     * comes back when the code matches no branch, or when a "discon" alert with at most one
     * configured bridge names no bridge that the config manager holds, so callers must handle a
     * null intent.
     */
    public static Intent getTroubleShootActivity(UIAlert uiAlert, Context context) {
        Intent intent;
        String id = null;

        if (uiAlert != null && uiAlert.getCode() != null && uiAlert.getCode().equals("discon")) {
            // With more than one configured bridge, the alert opens the bridge settings screen. It
            // passes the alert's bridge id, or null when the args are absent, along with isSuccess
            // false. SINGLE_TOP reuses that screen when it is already on top instead of stacking
            // another copy.
            if (ApplicationManager.getInstance().getConfigManager().getAllBridge().size() > 1) {
                intent = new Intent(context, SettingMenuBridgeActivity.class);
                intent.putExtra("bridgeMacAddress", uiAlert.getArgs() != null ? uiAlert.getArgs().getBridgeId() : null);
                intent.putExtra("isSuccess", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return intent;
            } else {
                // With one or no configured bridge, troubleshooting opens only if the alert names
                // a bridge the config manager still knows. Otherwise control leaves this branch
                // and reaches the final return null.
                if (uiAlert.getArgs() != null)
                    id = uiAlert.getArgs().getBridgeId();
                if (id != null && ApplicationManager.getInstance().getConfigManager().getBridge(id) != null) {
                    intent = new Intent(context, BridgeTroubleShootActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP brings an existing troubleshoot screen
                    // forward, drops the activities above it, and delivers this intent to that
                    // screen instead of recreating it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bridgeMacAddress", id);
                    intent.putExtra("alertID", uiAlert.getAlertID());
                    return intent;
                }
            }
        } else if (uiAlert != null && uiAlert.getCode() != null && uiAlert.getCode().equals("noauth")) {
            // The device list opens for this code even when the alert carries no gateway id.
            intent = new Intent(context, MyDevicesActivity.class);
            intent.putExtra("alertID", uiAlert.getAlertID());
            if (uiAlert.getArgs() != null)
                id = uiAlert.getArgs().getGatewayId();
            // As a side effect, the matching UI gateway is marked as in error before the intent is
            // returned. Gateway ids that UIAdapter does not know are skipped.
            if (id != null && UIAdapter.getInstance().getUiGateway(id) != null)
                UIAdapter.getInstance().getUiGateway(id).setError(true);
            return intent;
        } else if (uiAlert != null && uiAlert.getCode() != null
                && (uiAlert.getCode().equals("nodev")
                || uiAlert.getCode().equals("nocon")
                || uiAlert.getCode().equals("btrst")
                || uiAlert.getCode().equals("camera_nocon")
                || uiAlert.getCode().equals("camera_on_failed")
                || uiAlert.getCode().equals("camera_off_failed")
                || uiAlert.getCode().equals("camera_pm_on_failed")
                || uiAlert.getCode().equals("camera_pm_off_failed")
                || uiAlert.getCode().equals("camera_rec_start_failed")
                || uiAlert.getCode().equals("camera_rec_stop_failed"))
        ) {
            // Device, connection and camera failure codes all share one information screen, which
            // is told which case to show through alertCode.
            intent = new Intent(context, AlertInformationActivity.class);
            intent.putExtra("alertCode",
                    uiAlert.getCode());
            // A bridge id takes priority over a button id. The live UI name is used when UIAdapter
            // knows the id, and the name carried in the alert is used otherwise. If neither id is
            // set, no alertName extra is added.
            if (uiAlert.getArgs().getBridgeId() != null) {
                intent.putExtra("alertName",
                        UIAdapter.getInstance().getUiBridge(uiAlert.getArgs().getBridgeId()) != null ?
                                UIAdapter.getInstance().getUiBridge(uiAlert.getArgs().getBridgeId()).getName()
                                : uiAlert.getArgs().getBridgeName());
            } else if (uiAlert.getArgs().getButtonId() != null) {
                intent.putExtra("alertName",
                        UIAdapter.getInstance().getUiButton(uiAlert.getArgs().getButtonId()) != null ?
                                UIAdapter.getInstance().getUiButton(uiAlert.getArgs().getButtonId()).getName()
                                : uiAlert.getArgs().getButtonName());
            }
            return intent;
        } else if (uiAlert.getCode().equals("bten") || uiAlert.getCode().equals("btdis")) {
            intent = new Intent(context, AlertInformationActivity.class);
            intent.putExtra("alertCode",
                    uiAlert.getCode());
            intent.putExtra("alertName",
                    uiAlert.getArgs().getButtonName());
            return intent;
        } else if (uiAlert.getCode().equals("bren") || uiAlert.getCode().equals("brdis")) {
            intent = new Intent(context, AlertInformationActivity.class);
            intent.putExtra("alertCode",
                    uiAlert.getCode());
            intent.putExtra("alertName",
                    uiAlert.getArgs().getBridgeName());
            return intent;
        } else if (uiAlert.getCode().equals("circle_pop_press")) {
            // The package name comes from a string resource, and the alert's accessory id is
            // passed through as the device id.
            String accessoryId = uiAlert.getArgs().getAccessoryId();
            return getThirdPartyIntent(context, context.getString(R.string.logi_circle_package), accessoryId);
        }
        return null;
    }

    /**
     * Always yields an ACTION_VIEW intent. If the package has no launch intent, it points at the
     * market details page for packageName. Otherwise it points at a URI formatted from a string
     * resource with deviceID, and packageName is not part of that URI. NEW_TASK lets the intent be
     * started from a context that is not an activity.
     */
    public static Intent getThirdPartyIntent(Context context, String packageName, String deviceID) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        Intent intent;
        if (launchIntent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(context.getString(R.string.scheme_for_logi_circle, deviceID)));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    /**
     * Only the largest non-zero unit is reported, so one day and five hours reads as days.
     * Negative input yields an empty string.
     */
    public static String getDurationBreakdown(Context context, long timeMilis) {

        if (timeMilis < 0) {
            return "";
        }

        // Each step subtracts the whole units already counted and leaves the remainder for the
        // next smaller unit. For example, 90061000 ms gives 1 day, leaving 3661000 ms. That gives
        // 1 hour, leaving 61000 ms, which gives 1 minute and then 1 second. The days phrase is
        // returned.
        long days = TimeUnit.MILLISECONDS.toDays(timeMilis);
        timeMilis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(timeMilis);
        timeMilis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMilis);
        timeMilis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMilis);

        if (days > 0) {
            return String.format(context.getString(R.string.days_ago), days);
        }
        if (hours > 0) {
            return String.format(context.getString(R.string.hours_ago), hours);
        }
        if (minutes > 0) {
            return String.format(context.getString(R.string.mins_ago), minutes);
        }
        if (seconds > 0) {
            return String.format(context.getString(R.string.secs_ago), seconds);
        }
        // Reached for 0 to 999 ms, because the seconds count truncates to zero there.
        return context.getString(R.string.just_now);

    }

    /**
     * Returns a string resource id for the action label. Any code other than the three listed
     * falls back to the help label.
     */
    public static int getAction(UIAlert uiAlert) {
        switch (uiAlert.getCode()) {
            case "discon":
                return R.string.connect;
            case "noauth":
                return R.string.add_network_refresh;
            case "circle_pop_press":
                return R.string.open_circle;

        }
        return R.string.notification_action_help;
    }

    /**
     * Looks the alert up by id in AppDataModerator instead of taking a UIAlert. A missing alert, a
     * null code or an unlisted code all produce the unknown-error string.
     */
    public static String getMessage(Context context, String alertId) {
        Alert alert = AppDataModerator.getInstance().getAlert(alertId);
        if (alert != null && alert.getCode() != null) {
            String id = null;

            switch (alert.getCode()) {
                case "noauth":
                    if (alert.getArgs() != null)
                        id = alert.getArgs().getGatewayId();
                    return context.getResources().getString(R.string.no_auth_msg);

                case "nocon":
                    if (alert.getArgs() != null)
                        id = alert.getArgs().getGatewayId();
                    // Used when the alert carries no known gateway id.
                    String val = "Gateway";
                    // The gateway's UI name replaces the fallback only when UIAdapter knows the
                    // id.
                    if (id != null && UIAdapter.getInstance().getUiGateway(id) != null) {
                        val = UIAdapter.getInstance().getUiGateway(id).getName();
                    }

                    return context.getResources().getString(R.string.no_connection_msg, val);

                case "nodev":
                    if (alert.getArgs() != null)
                        id = alert.getArgs().getIngredientId();

                    String gateway = alert.getArgs() != null ? alert.getArgs().getGatewayId() : null;
                    // Used unless the alert carries both a gateway id and an ingredient id.
                    String deviceName = "Ingredient";

                    // The ingredient is looked up in UIAdapter by the gateway id and the
                    // ingredient id together, so both must be present.
                    if (gateway != null && id != null) {
                        deviceName = UIAdapter.getInstance().getUiIngredient(gateway, id).getName();
                    }
                    return context.getResources().getString(R.string.no_device_msg, deviceName);
                default:
                    return context.getResources().getString(R.string.unknown_error);
            }
        }
        return context.getResources().getString(R.string.unknown_error);
    }

    /**
     * Unlike getMessage, this reads the alert's own args and formats through the application
     * context held by ApplicationManager, so it needs no Context parameter. A code without a case
     * returns the alert's raw text from getTxt.
     */
    public static String getAlertMessage(UIAlert uiAlert) {
        switch (uiAlert.getCode()) {
            case "circle_pop_press":
                return ApplicationManager.getInstance().getContext().getString(R.string.circle_pop_press, uiAlert.getArgs().getIngredientName());
            case "ingmiss":
                return ApplicationManager.getInstance().getContext().getString(R.string.ingmiss);
            case "limex":
                return ApplicationManager.getInstance().getContext().getString(R.string.limex);
            case "locked":
                return ApplicationManager.getInstance().getContext().getString(R.string.locked);
            case "setscn":
                return ApplicationManager.getInstance().getContext().getString(R.string.setscn, uiAlert.getArgs().getName());
            case "setdevscn":
                return ApplicationManager.getInstance().getContext().getString(R.string.setdevscn, uiAlert.getArgs().getName());
            case "noauth":
                return ApplicationManager.getInstance().getContext().getString(R.string.noauth, uiAlert.getArgs().getName());
            case "nocon":
                return ApplicationManager.getInstance().getContext().getString(R.string.nocon, uiAlert.getArgs().getName());
            case "discon":
                // This is filled with a count from the args, not a name.
                return ApplicationManager.getInstance().getContext().getString(R.string.discon, uiAlert.getArgs().getCount());
            case "setdev":
                return ApplicationManager.getInstance().getContext().getString(R.string.setdev, uiAlert.getArgs().getName());
            case "bren":
                // Bridge and button enable and disable codes share the same two resources and
                // differ only in which name fills them.
                return ApplicationManager.getInstance().getContext().getString(R.string.button_bridge_enabled, uiAlert.getArgs().getBridgeName());
            case "brdis":
                return ApplicationManager.getInstance().getContext().getString(R.string.button_bridge_disabled, uiAlert.getArgs().getBridgeName());
            case "bten":
                return ApplicationManager.getInstance().getContext().getString(R.string.button_bridge_enabled, uiAlert.getArgs().getButtonName());
            case "btdis":
                return ApplicationManager.getInstance().getContext().getString(R.string.button_bridge_disabled, uiAlert.getArgs().getButtonName());
            case "bridge_unreachable":
                // The bridge name is upper-cased before formatting.
                return ApplicationManager.getInstance().getContext().getString(R.string.bridge_unreachable, uiAlert.getArgs().getBridgeName().
                        toUpperCase());
            case "lowbat":
                // The first format argument is the button name and the second is the battery
                // level.
                return ApplicationManager.getInstance().getContext().getString(R.string.lowbat, uiAlert.getArgs().getButtonName(), uiAlert.getArgs().getBatteryLevel());
            case "btrst":
                return ApplicationManager.getInstance().getContext().getString(R.string.btrst, uiAlert.getArgs().getButtonName());
            case "nodev":
                // When the alert carries no ingredient name, a resource that takes no argument is
                // used instead.
                return uiAlert.getArgs().getIngredientName() != null ?
                        ApplicationManager.getInstance().getContext().getString(R.string.nodev, uiAlert.getArgs().getIngredientName()) :
                        ApplicationManager.getInstance().getContext().getString(R.string.no_dev_ha);
            case "camera_nocon":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_nocon, uiAlert.getArgs().getIngredientName());
            case "camera_on_failed":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_on_failed, uiAlert.getArgs().getIngredientName());
            case "camera_off_failed":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_off_failed, uiAlert.getArgs().getIngredientName());
            case "camera_pm_on_failed":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_pm_on_failed, uiAlert.getArgs().getIngredientName());
            case "camera_pm_off_failed":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_pm_off_failed, uiAlert.getArgs().getIngredientName());
            case "camera_rec_start_failed":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_rec_start_failed, uiAlert.getArgs().getIngredientName());
            case "camera_rec_stop_failed":
                return ApplicationManager.getInstance().getContext().getString(R.string.camera_rec_stop_failed, uiAlert.getArgs().getIngredientName());
            default:
                return uiAlert.getTxt();

        }
    }
}
