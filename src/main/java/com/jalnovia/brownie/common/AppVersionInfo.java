/*
 * Builds a snapshot of the app's version when constructed. It reads the version name and code from
 * the PackageManager and compares the stored version with the current one to classify this launch
 * as a fresh install, a new version or no change. It then reads the BINARY_MODE and BUILD_VER
 * manifest metadata and saves the version and build for the next launch. All the work happens in
 * the constructor and the getters only return its results. If the package lookup fails, the error
 * is logged and the fields keep their defaults: instanceType 0, which equals APP_FRESH_INSTALL,
 * and null strings.
 */
package com.jalnovia.brownie.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalnovia.analytics.LAP;

/**
 * This class retrieves the information related to the version, binary type and build of the app.
 *
 * This class retrieves this information by getting the app's metadata.
 */

public class AppVersionInfo {
    private static final String TAG = "AppVersionInfo";

    /**
     * Type of the packager
     */
    public static final String BINARY_DEV = "dev";
    public static final String BINARY_PREVIEW = "preview";
    public static final String BINARY_PROD = "prod";

    /**
     * Instance type
     */
    public static final int APP_FRESH_INSTALL = 0;
    public static final int APP_NEW_VERSION = 1;
    public static final int APP_NO_CHANGE = 2;

    private static final String VERSION = "pref:app:version";
    private static final String BUILD = "pref:app:build";
    private static final String BINARY_TYPE = "pref:app:binaryType";

    // Any change in version will be treaded as upgraded
    private int instanceType;
    private String version;
    private String build;
    private String binaryType;
    private int versionCode;

    public AppVersionInfo(Context context, AppPreference pref) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            this.version = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // This comparison must run before the version is saved below, or it would always
            // match. The check ignores case: stored "1.2" with current "1.2" gives APP_NO_CHANGE,
            // and stored "1.2" with current "1.3" gives APP_NEW_VERSION.
            if (pref.hasPreference(VERSION)) {
                String oldVersion = pref.getPreference(VERSION, version);
                if (oldVersion.equalsIgnoreCase(version)) {
                    instanceType = APP_NO_CHANGE;
                } else {
                    instanceType = APP_NEW_VERSION;
                }
            } else {
                instanceType = APP_FRESH_INSTALL;
            }

            ApplicationInfo applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // All values are lower case
            String binMode = applicationInfo.metaData.getString("BINARY_MODE", BINARY_PROD).toLowerCase();
            switch (binMode) {
                case BINARY_PROD:
                    binaryType = BINARY_PROD;
                    break;
                case BINARY_PREVIEW:
                    binaryType = BINARY_PREVIEW;
                    break;
                case BINARY_DEV:
                    binaryType = BINARY_DEV;
                    break;
                case "binmode":
                    binaryType = BINARY_DEV;
                    break;
            }

            // Bundle.getInt returns 0 for a missing key, so a missing build number becomes "dev";
            // a value of 42 becomes "42".
            int buildNo = applicationInfo.metaData.getInt("BUILD_VER");
            if (buildNo == 0) {
                build = "dev";
            } else {
                build = buildNo + "";
            }
            pref.setPreference(VERSION, this.version);
            pref.setPreference(BUILD, this.build);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LAP.error(TAG, "AppVersionInfo", "AE0001", e.getMessage());
        }
    }

    public int getInstanceType() {
        return instanceType;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }

    public String getBinaryType() {
        return binaryType;
    }

    public int getVersionCode() {
        return versionCode;
    }

}
