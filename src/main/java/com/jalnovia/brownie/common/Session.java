/*
 * Holds application-wide state for the app process and starts it up. onCreate registers activity
 * tracking and a connectivity receiver, reads the base URL, then runs initializeApp once: it
 * creates or loads a stored device ID, starts LAP with a new session ID, applies environment URLs,
 * sends device details to LAP, sets up Request and restores the login flag. While running, a count
 * of resumed activities and memory-trim callbacks decide whether the app is in the background,
 * which pauses or restarts LAP logging. Going offline shows NoInternetActivity when the app is in
 * the foreground. The remaining members store screen state that other classes read and write
 * through getters and setters.
 */
package com.jalnovia.brownie.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.NoInternetActivity;
import com.jalnovia.brownie.ui.coaching.VideoCacher;
import com.jalnovia.brownie.ui.intro.LoginActivity;
import com.jalnovia.brownie.ui.model.UIInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see Application
 * <p/>
 * <pre>
 * Application class that holds application-wide state.
 * This is initialized when the application first starts.
 * </pre>
 */
public class Session extends Application {

  /**
   * Assigned in onCreate from the corazonURL string resource, so it is null until the Application
   * has been created.
   */
  public static String BASE_URL;
  public static String WEB_SERVICE_URL;

  private static final String TAG = "Session";
  /**
   * Key under which the generated device ID is stored, so one value is reused on every later
   * launch.
   */
  private static final String PREF_KEY_DEVICE_UNIQUE_ID =
      "pref:device:uniqueid";
  /**
   * Language and country of the configuration at startup, such as "fr-CA". It is captured before
   * updateLanguage can replace an unsupported locale, so it keeps the device's own value.
   */
  private String mLocale;
  private BrownieLoginController mLoginController;

  public String getLocale() {
    return mLocale;
  }

  /**
   * Restored from the "first_login" preference in initializeApp and changed afterwards only
   * through updateIsLogin.
   */
  private boolean isLoggedIn;

  public boolean isLoggedIn() {
    return isLoggedIn;
  }

  public void updateIsLogin(boolean login) {
    isLoggedIn = login;
  }

  /**
   * Static, so the value is shared across the process. It is written through a static setter and
   * read through an instance getter.
   */
  private static Class<?> currentActivity;
  private HashMap<String, Object> currentStateObject;
  private HashMap<String, Object> currentStateCapability;

  @Override
  public void onCreate() {
    super.onCreate();

    // Registered first so that the resumed-activity count includes the very first activity.
    registerActivityLifecycleCallbacks(activityLifecycle);

    // Must be assigned before initializeApp, which reads its preferences through this field.
    applicationManager = ApplicationManager.getInstance(this);
    internetReceiver = new NetworkStateReceiver(this);
    // Unregistered again in onTerminate.
    this.registerReceiver(internetReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    BASE_URL = getResources().getString(R.string.corazonURL);

    mLoginController = BrownieLoginController.getInstance();
    applicationManager.init();
    // Runs after applicationManager.init(), since it depends on the manager's preferences.
    initializeApp();
    Locale locale = getResources().getConfiguration().locale;
    mLocale = locale.getLanguage() + "-" + locale.getCountry();
    updateLanguage(locale.getLanguage());

  }

  /**
   * Method to get login controller instance
   *
   * @return Login controller instance
   */
  public BrownieLoginController getLoginController() {
    return mLoginController;
  }

  @Override
  public void onTerminate() {
    // Undoes the registrations made in onCreate before the superclass call.
    unregisterActivityLifecycleCallbacks(activityLifecycle);
    LAP.close();
    unregisterReceiver(internetReceiver);
    super.onTerminate();
  }

  private volatile boolean isAppInitialized = false;

  private void initializeApp() {
    // Later calls return at once, because the flag is set only at the end of a complete run.
    if (isAppInitialized) {
      return;
    }

    AppPreference appPref = applicationManager.getAppPreference();
    // The ID is built only when no ID has been stored yet. It joins ANDROID_ID, Build.SERIAL and a
    // random UUID with "::" and is stored, so later launches read the same string.
    if (!appPref.hasPreference(PREF_KEY_DEVICE_UNIQUE_ID)) {
      String uid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
          Settings.Secure.ANDROID_ID) + "::" + Build.SERIAL + "::" + UUID.randomUUID().toString();
      appPref.setPreference(PREF_KEY_DEVICE_UNIQUE_ID, uid);
    }
    appVersionInfo = getAppVersionInfo();
    // A new session ID for each initialization. The same value goes to LAP and to Request, so both
    // tag their output with one session.
    String sessionId = UUID.randomUUID().toString();
    String uniqueDeviceId = appPref.getPreference(PREF_KEY_DEVICE_UNIQUE_ID, "");

    // LAP is initialized before any LAP.log call below.
    LAP.initialize(this, false, sessionId);

    eventHandler = new CommonEventHandler(this);
    // Environment URLs are applied on this thread before the setup thread starts. A JSONException
    // is only printed and initialization goes on.
    if (eventHandler.checkEnvConfigAvailable()) {
      try {
        eventHandler.setEnvUrls(eventHandler.getEnvironmentConfig());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // getSetupUrl runs on its own thread so that onCreate does not wait for it. Nothing in this
    // class waits for its result.
    new Thread(){
      @Override
      public void run() {
        eventHandler.getSetupUrl();
      }
    }.start();


    LAP.log(TAG, "onCreate", "Application Start");

    // deviceLocale is read here before onCreate calls updateLanguage, so it records the device's
    // original locale.
    JSONObject deviceInfo = new JSONObject();
    try {
      deviceInfo.put("appVersion", appVersionInfo.getVersion());
      deviceInfo.put("appVersionCode", appVersionInfo.getVersionCode());
      deviceInfo.put("appBuild", appVersionInfo.getBuild());
      deviceInfo.put("appBinaryType", appVersionInfo.getBinaryType());
      deviceInfo.put("appInstanceType", appVersionInfo.getInstanceType());
      deviceInfo.put("deviceManufacturer", Build.MANUFACTURER);
      deviceInfo.put("deviceModel", Build.MODEL);
      deviceInfo.put("deviceOS", Build.VERSION.SDK_INT);
      deviceInfo.put("deviceOSRelease", Build.VERSION.RELEASE);
      deviceInfo.put("deviceId", uniqueDeviceId);
      Locale locale = getResources().getConfiguration().locale;
      deviceInfo.put("deviceLocale", locale.getLanguage() + "-" + locale.getCountry());
      LAP.setDeviceContext(deviceInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Receives the same version, build, device ID and session ID that LAP was given.
    Request.initialize(
        appVersionInfo.getVersion(),
        appVersionInfo.getBuild(),
        "brownie_android",
        uniqueDeviceId,
        sessionId);

    // Compared without regard to case. A missing preference defaults to "n", so a fresh install
    // starts logged out.
    isLoggedIn = applicationManager.getAppPreference()
        .getPreference("first_login", "n")
        .equalsIgnoreCase("y");

    LAP.log(TAG, "onCreate", "Application Initialized");
    isAppInitialized = true;
    LAP.event(TAG, "initializeApp", getString(R.string.event_session_start), null);
  }

  private ApplicationManager applicationManager;
  private AppVersionInfo appVersionInfo;

  /**
   * Method to get application current Version information including version, build etc.
   *
   * @return Application current version information
   */
  public AppVersionInfo getAppVersionInfo() {
    // Created lazily on first call. initializeApp makes that first call, which requires
    // applicationManager to be set already.
    if (appVersionInfo == null) {
      appVersionInfo = new AppVersionInfo(this, applicationManager.getAppPreference());
    }
    return appVersionInfo;
  }

  public void onExternalMediaStateChange() {
    String state = Environment.getExternalStorageState();
    LAP.log(TAG, "onExternalMediaStateChange", "state=" + state);

    // Logging restarts only when storage is mounted. Every other state pauses it.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      LAP.restartLogging();
    } else {
      LAP.pauseLogging();
    }
  }

  /**
   * Set by both the activity counter and onTrimMemory, and read by showNoInternetScreen.
   */
  private boolean isAppInBackground;

  private void onAppComesToForeground() {
    isAppInBackground = false;
    LAP.restartLogging();
  }

  private void onAppGoesToBackground() {
    isAppInBackground = true;
    LAP.pauseLogging();
  }

  @Override
  public void onTrimMemory(int level) {
    // TRIM_MEMORY_UI_HIDDEN and every higher level mark the app as backgrounded. Lower levels are
    // only passed on to the superclass.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      LAP.log(TAG, "onTrimMemory", "level=%d", level);
      onAppGoesToBackground();
    }
    super.onTrimMemory(level);
  }

  /**
   * Resumes minus pauses. For example, A resumed gives 1 and the app comes to the foreground. A
   * paused gives 0 and the app goes to the background. B resumed gives 1 again.
   */
  private int activityCount = 0;
  private Activity topActivity = null;
  private final ActivityLifecycleCallbacks activityLifecycle = new ActivityLifecycleCallbacks() {
    @Override
    public void onActivityResumed(Activity activity) {
      topActivity = activity;
      ++activityCount;
      if (activityCount == 1) {
        onAppComesToForeground();
      }

      // Resuming while offline shows the offline screen, unless the offline screen itself is the
      // activity being resumed.
      if (!isOnLine) {
        if (topActivity != null && !(topActivity instanceof NoInternetActivity)) {
          showNoInternetScreen();
        }
      }
    }

    @Override
    public void onActivityPaused(Activity activity) {
      // Clears the reference only if it still points at the paused activity, so a reference set by
      // another activity is kept.
      if (topActivity == activity) {
        topActivity = null;
      }
      --activityCount;
      if (activityCount == 0) {
        onAppGoesToBackground();
      }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
  };

  /**
   * Starts as online and changes only through notifyNetworkChange.
   */
  private boolean isOnLine = true;
  private NetworkStateReceiver internetReceiver;

  private IInternetChangeListener mInternetChangeListener;
  /**
   * Holds the values passed to setShowButtonDisableDialogForNotification, with no duplicates, for
   * as long as the Application lives.
   */
  private ArrayList<String> showButtonDisableDialogForNotification = new ArrayList<>();

  private CommonEventHandler eventHandler;

  /**
   * Updates the network connection status and notifies the registered listener
   *
   * @param isConnected network connection false if not and true otherwise
   */
  public void notifyNetworkChange(boolean isConnected) {
    isOnLine = isConnected;
    if (!isConnected) {
      // Events are skipped while the config manager is null. The network state is still recorded.
      if (ApplicationManager.getInstance().getConfigManager() != null) {
        ApplicationManager.getInstance().getConfigManager().sendEvent(EventManager.INTERNET_DOWN,
            EventManager.EVENT_COMPLETED);
      }
      if (topActivity != null && !(topActivity instanceof NoInternetActivity)) {
        showNoInternetScreen();
      }
    } else {
      LAP.log(TAG, "notifyNetworkChange", "initializing Video Caching");
      // Video caching is started again each time connectivity comes back.
      VideoCacher.initialize(this, "notifyNetworkChange");
      if (ApplicationManager.getInstance().getConfigManager() != null) {
        ApplicationManager.getInstance().getConfigManager().sendEvent(EventManager.INTERNET_UP,
            EventManager.EVENT_COMPLETED);
      }
    }
    if (mInternetChangeListener != null) {
      // The listener receives the receiver's own isConnected() value rather than the isConnected
      // argument.
      mInternetChangeListener.onNetWorkChanged(internetReceiver.isConnected());
    }
  }

  public NetworkStateReceiver getNetworkReceiver() {
    return internetReceiver;
  }

  /**
   * Shows the no internet screen unless the app is in background
   */
  public void showNoInternetScreen() {
    // Does nothing in the background, so a connectivity loss there opens no screen.
    if (isAppInBackground) {
      return;
    }
    Intent intent = new Intent(this, NoInternetActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // NEW_TASK is required because the activity is started from the Application context rather
    // than from an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  public void registerConnectivityStateChange(IInternetChangeListener IInternetChangeListener) {
    // Only one listener is kept. Registering a new one replaces the previous one.
    this.mInternetChangeListener = IInternetChangeListener;
  }

  public void unregisterConnectivityStateChange(IInternetChangeListener IInternetChangeListener) {
    if (IInternetChangeListener != null) {
      if (mInternetChangeListener != null) {
        String currentClassName = IInternetChangeListener.getClass().getSimpleName();
        String inactiveClassName = mInternetChangeListener.getClass().getSimpleName();
        // Matching is by simple class name. Any instance of the registered listener's class clears
        // it, while a listener of a different class leaves it in place.
        if (currentClassName.equals(inactiveClassName)) {
          this.mInternetChangeListener = null;
        }
      }
    }

  }

  public Class<?> getCurrentActivity() {
    return currentActivity;
  }

  public static void setCurrentActivity(Class<?> currentActivity) {
    Session.currentActivity = currentActivity;
  }

  public HashMap<String, Object> getCurrentState() {
    return currentStateObject;
  }

  public void setCurrentState(HashMap<String, Object> currentState) {
    this.currentStateObject = currentState;
  }

  public ArrayList<String> getShowButtonDisableDialogForNotification() {
    // Returns the live list, so callers see later additions.
    return showButtonDisableDialogForNotification;
  }

  public void setShowButtonDisableDialogForNotification(String buttonMac) {
    // Adding a value that is already present is ignored.
    if (!showButtonDisableDialogForNotification.contains(buttonMac)) {
      showButtonDisableDialogForNotification.add(buttonMac);
    }
  }

  public HashMap<String, Object> getCurrentStateCapability() {
    return currentStateCapability;
  }

  public void setCurrentStateCapability(HashMap<String, Object> currentStateMaxCoaching) {
    this.currentStateCapability = currentStateMaxCoaching;
  }

  private UIInstruction copyStateInstructions;

  public UIInstruction getCopyStateInstructions() {
    return copyStateInstructions;
  }

  public void setCopyStateInstructions(UIInstruction copyStateInstructions) {
    this.copyStateInstructions = copyStateInstructions;
  }

  public void showLoginScreen(Activity activity) {
    // The intent is built from the application context but started from the given activity.
    Intent intent = LoginActivity.getStartIntent(activity.getApplicationContext(), false, false);
    activity.startActivity(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-applies the language rule whenever the configuration changes.
    updateLanguage(newConfig.locale.getLanguage());
  }

  private void updateLanguage(String lang) {
    // Unsupported languages fall back to en-US
    if (!(lang.equals("en") || lang.equals("fr") || lang.equals("de") || lang.equals("nl") || lang
        .equals("es") || lang.equals("it"))) {
      lang = "en";
      Resources res = getResources();
      Configuration configuration = res.getConfiguration();
      configuration.locale = new Locale(lang, "US");
      res.updateConfiguration(configuration, res.getDisplayMetrics());

    }

    LAP.log(TAG, "updateLanguage", "initializing Video Caching");
    // Video caching is reinitialized on every call, whether or not the language was replaced.
    VideoCacher.initialize(this, "updateLanguage");
  }
}
