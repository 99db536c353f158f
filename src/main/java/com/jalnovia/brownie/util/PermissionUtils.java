package com.jalnovia.brownie.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.common.IDialogCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission requests for activities that implement {@link PermissionsCallbacks}: the
 * outcome is reported through onPermissionsGranted, onPermissionsDenied or showRationaleDialog.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Reports a grant at once when every permission is held. Otherwise asks the activity to
     * explain first when Android suggests a rationale, or requests the permissions directly.
     * The activity must implement {@link PermissionsCallbacks}.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        PermissionsCallbacks callbacks = (PermissionsCallbacks) activity;
        if (hasPermissions(activity, perms)) {
            callbacks.onPermissionsGranted(requestCode, Arrays.asList(perms));
            return;
        }
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                callbacks.showRationaleDialog(requestCode, perms);
                return;
            }
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * Hands the result of a request to each receiver that implements
     * {@link PermissionsCallbacks}: onPermissionsGranted when all were granted, otherwise
     * onPermissionsDenied with the denied ones, flagged as permanent when a denied permission
     * may no longer be asked for ("don't ask again"), which only an Activity receiver can tell.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        if (permissions.length == 0) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionsCallbacks)) {
                continue;
            }
            PermissionsCallbacks callbacks = (PermissionsCallbacks) receiver;
            if (denied.isEmpty()) {
                callbacks.onPermissionsGranted(requestCode, granted);
            } else {
                boolean permanentlyDenied = false;
                if (receiver instanceof Activity) {
                    for (String perm : denied) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) receiver, perm)) {
                            permanentlyDenied = true;
                            break;
                        }
                    }
                }
                callbacks.onPermissionsDenied(requestCode, denied, permanentlyDenied);
            }
        }
    }

    /**
     * Acts on the rationale dialog: the right (OK) button requests the permissions, the left
     * (cancel) button reports them as denied, not permanently.
     */
    public static void executeRationaleDialogAction(Activity activity, int pressType,
                                                    int requestCode, String[] perms) {
        if (pressType == IDialogCallBack.RIGHT_ACTION) {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        } else {
            ((PermissionsCallbacks) activity).onPermissionsDenied(requestCode, Arrays.asList(perms), false);
        }
    }

    private static boolean hasPermissions(Activity activity, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
