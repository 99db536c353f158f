/*
 * Callback contract for the runtime permission flow, adding denied, granted and rationale-dialog
 * hooks to the platform's permission result callback.
 */
package com.jalnovia.brownie.util;

import androidx.core.app.ActivityCompat;

import java.util.List;

public interface PermissionsCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

    void onPermissionsDenied(int requestCode, List<String> perms, boolean finishApp);

    void onPermissionsGranted(int requestCode, List<String> perms);

    void showRationaleDialog(int requestCode, String[] perms);
}
