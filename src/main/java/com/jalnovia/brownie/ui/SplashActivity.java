/*
 * Plays a short splash video, then routes the user. A first run goes to onboarding, a logged-out
 * user goes to get-started, and a logged-in user is authenticated with Firebase before the
 * dashboard opens. doAuthCheck runs from onResume and again when the video completes or finally
 * fails. It proceeds only once the video is done and the network is connected, so whichever of
 * these comes last moves things on. After authentication succeeds, the dashboard opens when a
 * config-change-complete event arrives.
 */
package com.jalnovia.brownie.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.AuthenticationManager;
import com.jalnovia.brownie.auth.IAuthenticationCallBack;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.onboarding.OnboardingActivity;

public class SplashActivity extends BrownieActivity {

    private final static String TAG = "SplashActivity";
    private VideoView splashVideo;
    private ApplicationManager applicationManager;
    private boolean isNewVersion;
    private volatile boolean isSignInStatus;
    private AuthenticationManager authenticationManager;
    private static final int PERMISSION_REQUEST_CODE = 101;
    private boolean isSplashPlayed = false;
    private boolean isSuspended;
    private boolean isLaunchedFromNotification;
    private boolean isFallbackTried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = false;
        applicationManager = ApplicationManager.getInstance(getApplicationContext());
        // A missing preference yields "n", so isNewVersion becomes true and onboarding is shown.
        // Only "y", in any case, gives false. This runs before super.onCreate.
        String isFirstRun = applicationManager.getAppPreference().getPreference("first_install", "n");
        if (isFirstRun.equalsIgnoreCase("y"))
            isNewVersion = false;
        else
            isNewVersion = true;

        super.onCreate(savedInstanceState);

        final Bundle bundle = getIntent().getExtras();
        // Only the key's presence matters; its value is ignored.
        if (bundle != null && bundle.containsKey("launchNotification")) {
            isLaunchedFromNotification = true;
        }

        setContentView(R.layout.splash_first_time_activity);
        RelativeLayout splashScreen = findViewById(R.id.splash_screen);
        splashVideo = new VideoView(this);
        splashVideo.setZOrderOnTop(true);
        splashVideo.setBackgroundResource(R.color.brightYellow);
        // A square of 96 scaled by widthScaleFactor and rounded; for example, a factor of 1.5
        // gives 144 by 144.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(96 *
                widthScaleFactor), Math.round(96 * widthScaleFactor));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        splashScreen.addView(splashVideo, params);
        // Builds an android.resource URI from the package name and the raw resource id.
        splashVideo.setVideoURI(Uri.parse(String.format("android.resource://%s/%d", getPackageName
                (), R.raw.logi_splash)));
        splashVideo.setMediaController(null);
        splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LAP.log(TAG, "splashVideo:OnPreparedListener:onPrepared", "in");
                // Also runs after the fallback URI is set, so the low-resolution video starts once
                // it is prepared.
                splashVideo.start();
            }
        });
        // Fall back to the low resolution video if the default one cannot be played
        splashVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The second error abandons the video, marks the splash as played and continues
                // routing.
                if (isFallbackTried) {
                    isSplashPlayed = true;
                    doAuthCheck();
                    return true;
                }
                isFallbackTried = true;
                splashVideo.setVideoURI(Uri.parse(String.format("android.resource://%s/%d", getPackageName
                        (), R.raw.logi_splash_low)));
                // Returning true marks the error as handled, so VideoView does not call the
                // completion listener; doAuthCheck runs only once the fallback video also fails.
                return true;
            }
        });
        splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LAP.log(TAG, "splashVideo:OnCompletionListener:onCompletion", "in.");
                // The flag must be set before doAuthCheck, which does nothing until it is true.
                isSplashPlayed = true;
                doAuthCheck();
            }
        });
    }

    private void doAuthCheck() {
        // If the device is offline when the video ends, nothing happens here; routing waits for a
        // later onResume call.
        if (mSession.getNetworkReceiver().isConnected() && isSplashPlayed) {
            // Together the two tests cover every case. For example, isNewVersion false with a
            // logged-in session skips this branch and authenticates below.
            if (isNewVersion || !mSession.isLoggedIn()) {
                showAppStartPage();
            }

            if(!isNewVersion && mSession.isLoggedIn()) {
                LAP.log(SplashActivity.class.getName(),"doAuthCheck()"," isNewVersion " + isNewVersion);
                authenticate();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        doAuthCheck();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void authenticate() {
        // On error, the saved login preferences are cleared, the session is marked logged out and
        // get-started opens. On success only Firebase is initialized, and navigation waits for the
        // config event.
        applicationManager.getAuthenticationManager().authenticateFireBase(new IAuthenticationCallBack() {
            @Override
            public void OnError(int error) {
                ApplicationManager applicationManager = ApplicationManager.getInstance(getApplicationContext());
                applicationManager.clearPreference("first_login");
                applicationManager.clearPreference("save_user_info");
                SplashActivity.this.mSession.updateIsLogin(false);
                showGetStartedScreen();
            }

            @Override
            public void onSuccess() {
                try {
                    // If initialization throws, the user is sent to get-started instead of waiting
                    // for the dashboard.
                    applicationManager.initFirebase();
                } catch (Exception e) {
                    LAP.log(SplashActivity.class.getName(), "onEventReceived()","Exception : EventManager.FIREBASE_AUTH_SUCCESS " + e.getStackTrace());
                    showGetStartedScreen();
                }

            }
        });
    }

    private void showAppStartPage() {

        // A first run takes priority over login state.
        if (isNewVersion) {
            Intent intent = new Intent(getApplicationContext(),
                    OnboardingActivity.class);
            startActivity(intent);
            finish();
        } else if(!mSession.isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(),
                    GetStartedActivity.class);
            startActivity(intent);
            finish();
        } else if(isSignInStatus)  {
            checkAndShowDashBoard();
        } else {
            Intent intent = new Intent(getApplicationContext(),
                    GetStartedActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onEventReceived(final short eventId, final short eventStatus, final Request request,
                                final Response response, final Exception exception) {
        super.onEventReceived(eventId, eventStatus, request, response, exception);
        // Reacts to this event regardless of eventStatus: it starts alert Firebase and then opens
        // the dashboard.
        if(eventId == EventManager.APP_CONFIG_CHANGE_COMPLETE) {
            ApplicationManager.getInstance().initAlertFirebase();
            LAP.log(SplashActivity.class.getName(), "onEventReceived()","EventManager.APP_CONFIG_CHANGE_COMPLETE " + response);
            checkAndShowDashBoard();
        }

    }

    private void checkAndShowDashBoard() {
        Intent intent = new Intent(this, DashBoardActivity.class);
        // The notification flag is forwarded once and then cleared, so a second dashboard launch
        // does not repeat it.
        if (isLaunchedFromNotification) {
            intent.putExtra("launchNotification", true);
            isLaunchedFromNotification = false;
        }
        startActivity(intent);
        finish();
    }

    private void showGetStartedScreen() {
        // Finishing removes the splash from the back stack, so Back from get-started cannot return
        // to it.
        Intent intent = new Intent(getApplicationContext(), GetStartedActivity.class);
        startActivity(intent);
        finish();
    }
}
