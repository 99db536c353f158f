/*
 * Runs a browser-based sign-in that moves back and forth between this activity and redirect URIs.
 * A launch without URI data opens the sign-out page, and redirects come back through onCreate or
 * onNewIntent into parseLidsData. A redirect with lang and locale opens the next page: the
 * account-info page or a sign-in URI carrying a freshly generated code challenge. A redirect with
 * a code sends that code to LoginSelectorActivity and finishes. Pages open in a custom tab when a
 * supporting package is found, in a plain browser intent otherwise, and a returning tab is
 * reported as a cancellation.
 */
package com.garnelix.lip.ui.login;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.garnelix.lip.LIPSdk;
import com.garnelix.lip.R;
import com.garnelix.lip.account.AccountManager;
import com.garnelix.lip.utility.PkceUtil;

import java.util.ArrayList;
import java.util.List;

public class LidsLoginActivity extends BaseActivity {

  /**
   * Extra key and value sent to LoginSelectorActivity when the browser flow is abandoned or
   * unavailable.
   */
  public static final String LIDS_LOGIN_CANCELLED = "lids_login_cancelled";
  public static final String LIDS_LOGIN_ACTIVITY_CANCELLED = "lids_login_activity_cancelled";
  public static final String LIDS_LOGIN_CODE = "lids_login_code";
  /**
   * Matched in onActivityResult to recognise the return from the custom tab.
   */
  private static final int CUSTOM_TAB_REQUEST_CODE = 1200;
  private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
  /**
   * Caches the result of getPackageName(Context). It stays null both before the lookup and when no
   * package qualifies, so the lookup reruns on each call in that case.
   */
  public String mPackageNameToUse;
  /**
   * getPackageName(Context) tries these four in the order stable, beta, dev, local when more than
   * one candidate exists.
   */
  static final String BETA_PACKAGE = "com.chrome.beta";
  static final String DEV_PACKAGE = "com.chrome.dev";
  static final String LOCAL_PACKAGE = "com.google.android.apps.chrome";
  static final String STABLE_PACKAGE = "com.android.chrome";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("LidsLoginActivity", "onCreate");
    //check for LIDS sign in data, if there is any load the page
    if (getIntent().getData() != null) {
      parseLidsData(getIntent().getData());
    } else if (getIntent().getExtras() != null) {
      loadCustomTab(AccountManager.lidsSignOut());
    } else {
      loadCustomTab(AccountManager.lidsSignOut());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent keeps getIntent in line with the latest redirect.
    setIntent(intent);
    parseLidsData(intent.getData());
  }

  /**
   * The lang/locale test runs first, so a URI carrying lang, locale and code follows the first
   * branch. A URI with neither does nothing.
   */
  private void parseLidsData(Uri data) {

    if (data == null) {
      Log.d("LidsLoginActivity", "parseData null");
      return;
    }

    //check the sign in params for success or failure
    if (!TextUtils.isEmpty(getParams(data, "lang")) && !TextUtils.isEmpty(getParams(data, "locale"))) {
      //check if account info url needs to be loaded
      if(LoginSelectorActivity.launchAccountInfo) {
        loadCustomTab(Uri.parse(LIPSdk.getConfiguration().getAccountInfoUrl()));
      }else if(LoginSelectorActivity.launchLidsNoSignUp) {
        // A new verifier is made on every pass and stored through AccountManager, while only the
        // derived challenge goes into the URI.
        String codeVerifier = PkceUtil.generateCodeVerifier();
        AccountManager.setLidsCodeVerifier(codeVerifier);
        String codeChanllenge = PkceUtil.generateCodeChallenge(codeVerifier);
        loadCustomTab(AccountManager.getLidsUriWithNoSignUp(codeChanllenge));
      } else {
        String codeVerifier = PkceUtil.generateCodeVerifier();
        AccountManager.setLidsCodeVerifier(codeVerifier);
        String codeChanllenge = PkceUtil.generateCodeChallenge(codeVerifier);
        loadCustomTab(AccountManager.getLidsUri(codeChanllenge));
      }
    } else if(!TextUtils.isEmpty(getParams(data, "code"))) {
      String code = getParams(data, "code");
      //Preventing to create a new activity again and again if the current intent is of same activity
      Intent intent = new Intent(this, LoginSelectorActivity.class);
      intent.putExtra(LIDS_LOGIN_CODE, code);
      // REORDER_TO_FRONT brings an existing LoginSelectorActivity forward instead of stacking a
      // new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
      finishActivity();
    }
  }

  /**
   * getQueryParameter yields null for an absent key, which TextUtils.isEmpty treats like an empty
   * value.
   */
  private String getParams(Uri data, String key) {
    return data.getQueryParameter(key);
  }

  /**
   * Overloads the no-argument Activity.getPackageName rather than replacing it.
   */
  private String getPackageName(Context context){
    if(mPackageNameToUse != null){
      return mPackageNameToUse;
    }

    // Any web URL serves here; it only lists the installed apps that handle browsing.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(browserIntent, 0);

    List<String> packagesSupportingCustomTabs = new ArrayList<>();
    for (ResolveInfo info : resolvedActivityList) {
      // Keeps only the browsers that also expose the custom tabs service.
      Intent serviceIntent = new Intent();
      serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
      serviceIntent.setPackage(info.activityInfo.packageName);
      if (pm.resolveService(serviceIntent, 0) != null) {
        packagesSupportingCustomTabs.add(info.activityInfo.packageName);
      }
    }

    // One candidate is taken as is. With several, the first of stable, beta, dev, local present
    // wins: for example, beta plus dev gives beta. Several candidates with none of those four
    // leave null, which means a plain browser.
    if(packagesSupportingCustomTabs.isEmpty()) {
      mPackageNameToUse = null;
    } else if (packagesSupportingCustomTabs.size() == 1) {
      mPackageNameToUse =  packagesSupportingCustomTabs.get(0);
    } else if (packagesSupportingCustomTabs.contains(STABLE_PACKAGE)) {
      mPackageNameToUse =  STABLE_PACKAGE;
    }
    else if (packagesSupportingCustomTabs.contains(BETA_PACKAGE)) {
      mPackageNameToUse =  BETA_PACKAGE;
    }
    else if (packagesSupportingCustomTabs.contains(DEV_PACKAGE)) {
      mPackageNameToUse =  DEV_PACKAGE;
    }
    else if (packagesSupportingCustomTabs.contains(LOCAL_PACKAGE)) {
      mPackageNameToUse =  LOCAL_PACKAGE;
    }

    return mPackageNameToUse;
  }

  private void loadCustomTab(final Uri uri) {

    // A one-element array lets the anonymous connection callback assign the client.
    final CustomTabsClient[] mClient =  new CustomTabsClient[1];

    if (getPackageName(this) == null){
      Log.d("LidsLoginActivity", "loadCustomTab browser app");
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // resolveActivity returns null when no app can open the URI; the dialog then reports a
      // cancellation and finishes.
      if(intent.resolveActivity(getPackageManager()) != null) {
        startActivity(intent);
      } else {
        //show alertDialog
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.alert_title))
            .setMessage(getString(R.string.alert_browser_app))
            .setPositiveButton(getString(R.string.lip_error_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Intent preferencesActivityIntent = new Intent(LidsLoginActivity.this, LoginSelectorActivity.class);
                preferencesActivityIntent.putExtra(LIDS_LOGIN_CANCELLED, LIDS_LOGIN_ACTIVITY_CANCELLED);
                preferencesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(preferencesActivityIntent);
                finishActivity();
              }
            })
            .show();
      }
    } else {
      CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
          mClient[0] = client;
          mClient[0].warmup(0L);
          Log.d("LidsLoginActivity", "loadCustomTab in chrome Tab");
          CustomTabsSession mCustomTabsSession = mClient[0].newSession(null);
          mCustomTabsSession.mayLaunchUrl(uri, null, null);
          CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabsSession);
          builder.setToolbarColor(getResources().getColor(android.R.color.holo_blue_light));
          builder.enableUrlBarHiding();
          CustomTabsIntent customTabsIntent = builder.build();
          // setFlags replaces any flags the builder set before CLEAR_TOP is added; NO_HISTORY
          // keeps the tab out of the back stack.
          customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          customTabsIntent.intent.setData(uri);
          startActivityForResult(customTabsIntent.intent, CUSTOM_TAB_REQUEST_CODE);
          // The connection is needed only to launch the tab, so it is released straight away.
          LidsLoginActivity.this.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          Log.d("LidsLoginActivity", "loadCustomTab onServiceDisconnected");
          mClient[0] = null;
        }
      };

      // Returns before the callback runs; the tab opens only when onCustomTabsServiceConnected
      // fires.
      CustomTabsClient.bindCustomTabsService(this, mPackageNameToUse, mConnection);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any return carrying this request code is reported as a cancellation, whatever resultCode
    // holds.
    if (requestCode == CUSTOM_TAB_REQUEST_CODE) {
      Intent preferencesActivityIntent = new Intent(LidsLoginActivity.this, LoginSelectorActivity.class);
      preferencesActivityIntent.putExtra(LIDS_LOGIN_CANCELLED, LIDS_LOGIN_ACTIVITY_CANCELLED);
      preferencesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(preferencesActivityIntent);
      finishActivity();
    }
  }

  private void finishActivity() {
    finish();
  }
}
