/*
 * Process-wide singleton that builds and hands out the app's managers. The first
 * getInstance(Context) call creates it, which also creates the EventManager and installs the crash
 * handler. init then reads the stored Firebase URI and tokens from AppPreference and builds the
 * config, alerts and authentication managers, after which initFirebase can attach them to
 * Firebase. Preferences, the database helper, the BLE manager and the discovery manager are held
 * only weakly and rebuilt on demand when collected. destroyManagers clears the underlying
 * singletons and stored credentials so that a later init starts fresh.
 */
package com.jalnovia.brownie;

import android.content.Context;
import android.os.Handler;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.alerts.AlertsManager;
import com.jalnovia.brownie.auth.AuthenticationManager;
import com.jalnovia.brownie.bluetooth.BleManager;
import com.jalnovia.brownie.common.AccountPreference;
import com.jalnovia.brownie.common.AppDBHelper;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.common.BrownieExceptionHandler;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.discovery.DiscoveryManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.http.HttpTransportManager;

import java.lang.ref.WeakReference;

/**
 * This class acts as Singleton module to Instantiate the
 * managers like Config, Alerts, Authentication
 * that are expected to be passed around in every context.
 */

public class ApplicationManager {

    private static final String TAG = "ApplicationManager";
    private static ApplicationManager instance;
    /**
     * Held weakly so the collector may drop these; each getter below recreates its object when the
     * reference is missing or cleared.
     */
    private WeakReference<DiscoveryManager> discoveryManager;
    private WeakReference<BleManager> bleManager;
    private EventManager eventManager;
    private ConfigManager configManager;
    private WeakReference<AppPreference> appPreference;
    private WeakReference<AccountPreference> acctPreference;
    private WeakReference<AppDBHelper> appDBHelper;
    private Context context;
    private AlertsManager alertsManager;
    private AuthenticationManager authenticationManager;
    private boolean firebaseInitialised;

    /**
     * Runs once, on the thread of the first getInstance(Context) call; new Handler() binds to that
     * thread's Looper, so that thread must have one.
     */
    private ApplicationManager(Context context) {
        LAP.log(TAG, "ApplicationManager", "in");
        this.eventManager = EventManager.getInstance(new Handler());
        this.context = context;
        // The previous default handler is passed to BrownieExceptionHandler rather than simply
        // replaced.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new BrownieExceptionHandler(context, currentHandler));
    }

    /**
     * Synchronized so that two first callers cannot build two instances; the context from the
     * first call is kept and later arguments are ignored.
     */
    public synchronized static ApplicationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationManager(context);
        }
        return instance;

    }

    /**
     * Unsynchronized read that returns null until getInstance(Context) has run once.
     */
    public static ApplicationManager getInstance() {
        return instance;
    }

    /**
     * This method Initializes all the App modules created
     */
    public void init() {
        // Must run before getConfigManager, getAlertsManager, getAuthenticationManager,
        // initFirebase, setBaseUrl or destroyManagers, since those manager fields are only
        // assigned here and the other methods dereference them.
        AppDataModerator appDataModerator = AppDataModerator.getInstance(context);
        HttpTransportManager httpTransportManage = HttpTransportManager.getInstance(context);
        // Each preference defaults to null when absent; the same URI and tokens are handed to the
        // managers built below.
        String firebaseUri = getAppPreference().getPreference("firebase_uri", null);
        String token = getAppPreference().getPreference("brownie_access_token", null);
        String firebaseToken = getAppPreference().getPreference("brownie_firebase_token", null);

        configManager = ConfigManager.getInstance(appDataModerator, httpTransportManage, firebaseUri);

        // The application context must be a Session, otherwise this cast throws
        // ClassCastException.
        Session app = (Session) context.getApplicationContext();
        String appVersion = app.getAppVersionInfo().getVersion();
        alertsManager = AlertsManager.getInstance(appDataModerator, httpTransportManage);

        authenticationManager = AuthenticationManager.getInstance(appDataModerator, httpTransportManage, firebaseUri, token, firebaseToken);
        authenticationManager.setAppVersion(appVersion);
    }

    /**
     * This method Initializes the config and alerts modules with firebase
     */
    public void initFirebase() {
        // AlertsManager.initFirebase rejects a null URI with NullPointerException, so
        // firebaseInitialised becomes true only after both managers have accepted the stored URI.
        String firebaseUri = getAppPreference().getPreference("firebase_uri", null);
        configManager.initFirebase(firebaseUri);
        alertsManager.initFirebase(firebaseUri);
        this.firebaseInitialised = true;
    }

    /**
     * This method Initializes Alert module with FireBase URI
     */
    public void initAlertFirebase() {
        // Attaches only the alerts listener and leaves firebaseInitialised unchanged.
        String firebaseUri = getAppPreference().getPreference("firebase_uri", null);
        alertsManager.initFirebase(firebaseUri);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public AlertsManager getAlertsManager() {
        return alertsManager;
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public BleManager getBleManager() {
        if(bleManager == null || bleManager.get() == null) {
            bleManager =  new WeakReference<>(BleManager.getInstance(context));
        }
        return bleManager.get();
    }

    public DiscoveryManager getDiscoveryManager() {
        if ( discoveryManager == null || discoveryManager.get() == null) {
            AppDataModerator appDataModerator = AppDataModerator.getInstance(context);
            HttpTransportManager httpTransportManager = HttpTransportManager.getInstance(context);

            // The discovery adapter is supplied again each time the weak reference has to be
            // rebuilt.
            DiscoveryManager manager = DiscoveryManager.getInstance();
            manager.setDiscoveryAdapter(appDataModerator.getDiscoveryAdapter());
            discoveryManager = new WeakReference<>(manager);
        }
        return discoveryManager.get();
    }

    public void requestLoginScreen() {
    }

    public AppPreference getAppPreference() {
        if(appPreference == null || appPreference.get() == null){
            appPreference = new WeakReference<>(AppPreference.getAppPreference(context));
        }
        return appPreference.get();
    }

    public AccountPreference getAccountPreference() {
        if(acctPreference == null || acctPreference.get() == null){
            acctPreference = new WeakReference<>(AccountPreference.getAccountPreference(context));
        }
        return acctPreference.get();
    }

    public AppDBHelper getAppDBHelper() {
        if(appDBHelper == null || appDBHelper.get() == null){
            appDBHelper = new WeakReference<>(AppDBHelper.getAppPreference(context));
        }
        return appDBHelper.get();
    }

    /**
     * Propagates the new base URL to both managers; requires init to have run.
     */
    public void setBaseUrl(String url) {
        configManager.setBaseURL(url);
        authenticationManager.setBaseUrl(url);
    }

    public void clearPreference(String key) {
        getAppPreference().clearPreference(key);

    }

    public boolean isFirebaseInitialised() {
        return firebaseInitialised;
    }

    public Context getContext() {
        return this.context;
    }

    public void destroyManagers() {
        // Clears the shared data and HTTP singletons, then the stored Firebase URI and tokens,
        // then the Firebase registration and the manager singletons; the fields here keep the old
        // manager objects until init runs again.
        AppDataModerator appDataModerator = AppDataModerator.getInstance();
        HttpTransportManager httpTransportManager = HttpTransportManager.getInstance();
        appDataModerator.clearInstance();
        httpTransportManager.clearInstance();

        getAppPreference().clearPreference("firebase_uri");
        getAppPreference().clearPreference("brownie_access_token");
        getAppPreference().clearPreference("brownie_firebase_token");

        configManager.unregisterFireBase();
        configManager.clearInstance();
        alertsManager.clearInstance();
        authenticationManager.clearInstance();
        // Discovery is cleared only if its weak reference still holds an object; nulling the field
        // makes getDiscoveryManager build a new one.
        if ( discoveryManager != null && discoveryManager.get() != null) {
            discoveryManager.get().clearInstance();
            discoveryManager = null;
        }
    }
}
