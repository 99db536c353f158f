/*
 * Loads the server environment configuration and turns it into the app's service settings, and
 * fetches the signed-in user's account info. getSetupUrl sets the base URL, requests the
 * environment config and registers this object with the shared EventManager. onEventReceived takes
 * the completed HTTP_APP_ENV_CONFIG response, caches the raw JSON under the "base_uri" preference,
 * passes it to setEnvUrls and then unregisters. setEnvUrls parses it into AppConfig, stores it,
 * sets Session.WEB_SERVICE_URL and initializes the LIP SDK. getUserAccountInfo stores the profile
 * picture, or an empty string, under "save_user_info" and then sends the account info event.
 */
package com.jalnovia.brownie.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.AppConfig;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.util.AppUtils;
import com.garnelix.lip.LIPSdk;
import com.garnelix.lip.LipConfiguration;
import com.garnelix.lip.account.AccountManager;
import com.garnelix.lip.account.model.UserInfo;
import com.garnelix.lip.network.IListener;
import com.garnelix.lip.network.ResponseListener;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;

public class CommonEventHandler implements IEventObserver {

    private static final String TAG = "CommonEventHandler";
    /**
     * Only the context constructor sets this, and setEnvUrls dereferences it, so the environment
     * setup path needs that constructor.
     */
    private Context mContext;

    private LipConfiguration configuration;

    public CommonEventHandler(Context ctx) {
        this.mContext = ctx;
        applicationManager = ApplicationManager.getInstance();
        // The EventManager is static and shared by all instances, so it is fetched only by the
        // first context-built instance and reused afterwards.
        if (eventManager == null)
            eventManager = applicationManager.getEventManager();
    }

    public CommonEventHandler() {
        applicationManager = ApplicationManager.getInstance();
    }

    ApplicationManager applicationManager;

    private static EventManager eventManager;

    public boolean checkEnvConfigAvailable() {
        // True once any non-empty value has been cached under "base_uri", even one that later
        // could not be parsed.
        return !TextUtils.isEmpty(applicationManager.getAppPreference().getPreference("base_uri", null));
    }

    public String getEnvironmentConfig() {
        return applicationManager.getAppPreference().getPreference("base_uri", null);
    }

    public void getSetupUrl() {
        applicationManager.setBaseUrl(Session.BASE_URL);
        applicationManager.getConfigManager().environmentConfig("brownie-android");
        // Skipped while the static EventManager is still null, which is the case until some
        // instance has been built with a context.
        if (eventManager != null)
            eventManager.addObserver(this);
    }

    @Override
    public void onEventReceived(short eventId, short status, Request req, Response resp, Exception excp) {
        LAP.log(TAG, "OnEventReceived : ", "Event =" + eventId, "Event Status =" + status);
        // 3023: app environment setup response
        if (eventId == EventManager.HTTP_APP_ENV_CONFIG) {
            switch (status) {
                // 1001: HTTP success
                case EventManager.EVENT_COMPLETED:
                    try {
                        LAP.log(TAG, "OnEventReceived : ", "Http app environment Config", "EnvConfig =" + resp.getResponseBody());

                        String serverJson = resp.getResponseBody();
                        // The raw JSON is cached before parsing, so it persists even if setEnvUrls
                        // cannot convert it.
                        ApplicationManager.getInstance().getAppPreference().setPreference("base_uri", serverJson);
                        setEnvUrls(serverJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs for every status of this event, not only completion, so a failed fetch also
            // unregisters and a retry needs another getSetupUrl call.
            if (eventManager != null)
                eventManager.removeObserver(this);
        }
    }

    public void setEnvUrls(String serverJson) throws JSONException {
        final Gson gson = new GsonBuilder().serializeNulls().create();
        // Version and build go into the user agent string; for example, version 2.1 and build 45
        // give a suffix of _2.1_45.
        String version = ((Session) mContext.getApplicationContext()).getAppVersionInfo().getVersion();
        String build = ((Session) mContext.getApplicationContext()).getAppVersionInfo().getBuild();
        try {
            // Any exception from parsing, or from a missing svcs or lids section, is caught below
            // and only logged, and steps that already ran before it, such as storing the config,
            // are kept.
            final AppConfig config = gson.fromJson(serverJson, AppConfig.class);
            AppDataModerator.getInstance().setAppConfig(config);
            Session.WEB_SERVICE_URL = config.getSvcs().getWs();
            configuration = new LipConfiguration.Builder()
                    .setLidsLoginUrl(config.getSvcs().getLids().getWebssoUrl())
                    .setLidsSignOutUrl(config.getSvcs().getLids().getBaseUrl())
                    .setAppUserAgent("Logitech_POP_Android_" + version + "_" + build)
                    .setAccountInfoUrl(config.getSvcs().getLids().getAccountInfoUrl())
                    .setServerUrl(config.getSvcs().getLip())
                    .setIsVerifyEmail(false)
                    .setLoggerCallback(new ILIPLogger())
                    .setPrivacyPolicyUrl(mContext.getResources().getString(R.string.privacy_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage()))
                    .setTermsUseUrl(mContext.getResources().getString(R.string.tos_url, Session.WEB_SERVICE_URL, AppUtils.getLanguage()))
                    .build();

            // mContext itself is cast to Session here, so it must be the Session application
            // object, not just a context whose application is a Session.
            LIPSdk.initialize((Session) mContext, configuration);
        } catch (Exception e) {
            LAP.exception(TAG, "Convert AppConfig - Exception", e);
        }
    }

    public void getUserAccountInfo(String mAuthToken) {
        AccountManager.getUserInfo(mAuthToken, new ResponseListener<UserInfo>() {
            @Override
            public void onSuccess(final UserInfo result) {
                if (result != null) {
                    LAP.log(TAG, "GetUserInfo Success", result.toString());
                    // A picture URL starts a background download whose result is stored later,
                    // while no picture stores an empty string and sends the event at once. A null
                    // result or an error sends no event.
                    if (result.getPicture() != null) {
                        new DownloadProfileImage().execute(result.getPicture());
                    } else {
                        applicationManager.getAppPreference().setPreference("save_user_info", "");
                        applicationManager.getConfigManager().sendAccountInfoEvent();
                    }
                }
            }

            @Override
            public void onError(IListener.ErrorCode errorCode, String errorMessage) {
                LAP.log(TAG, "GetUserInfo Failed", errorCode.toString());
            }
        });
    }

    private class DownloadProfileImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... URLs) {
            String profileJsonURL = URLs[0];
            Bitmap ProfileImg = null;
            try {
                URL url = new URL(profileJsonURL);
                try (InputStream in = url.openStream()) {
                    ProfileImg = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any failure to open or decode leaves the bitmap null, and onPostExecute still
                // stores that null and sends the event.
                e.printStackTrace();
            }
            return ProfileImg;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after doInBackground returns.
            applicationManager.getAppPreference().setPreference("save_user_info", result);
            applicationManager.getConfigManager().sendAccountInfoEvent();
        }
    }
}
