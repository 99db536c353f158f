/*
 * Login screen that takes a challenge and session id from its intent and reads a username and
 * password. On submit it starts GetFritzDevices with username, password and challenge. Results
 * come back three ways. The login-failure callback turns the fields red and fetches a new
 * challenge in the background. The device-failure callback opens an error screen under request 14.
 * The SAVED_DISCOVERED_DEVICES event closes the screen with OK on completion or CANCELED on error.
 * The submit button is visible only while the password is non-empty, and the root layout is
 * resized so it stays above the soft keyboard.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.discoveryDevice.troubleshooting.FritzBoxNotFoundError;
import com.jalnovia.brownie.util.Utils;

import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import logi.BrownieButton;
import logi.BrownieEditText;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.BrownieToast;

public class FritzBoxLoginActivity extends BrownieActivity implements GetFritzDevices.IGetFritzBoxDeviceInterface {
    private RelativeLayout containerView;
    private FrameLayout.LayoutParams _rootLayoutParams;
    private BrownieTextView firtzBoxBodyText;
    private BrownieButton btnSubmit;
    private BrownieTextView wifiUsernameTextView;
    private BrownieEditText wifiUsername;
    private View wifiUsernameDivider;
    private BrownieTextView wifiPasswordTextView;
    private View wifiPasswordDivider;
    private BrownieEditText wifiPassword;
    /**
     * Starts from the intent and is replaced by getFritzBoxSessionInfo after a failed login; each
     * submit passes the current value.
     */
    private String challenge;
    /**
     * Updated the same way as challenge, but this class never passes it to GetFritzDevices.
     */
    private String sessionId;
    /**
     * Created on the first showProgress and reused for later calls.
     */
    private BrownieProgress brownieProgress;

    /**
     * Attached to both fields, but only the password decides visibility, so an empty username
     * still allows submitting.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
                                  final int i2) {

            if (!TextUtils.isEmpty(wifiPassword.getText())) {
                btnSubmit.setVisibility(View.VISIBLE);
            } else {
                btnSubmit.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1,
                                      final int i2) {
            // Any edit first resets both fields to black, undoing the red that
            // fritzBoxLoginFailure set.
            wifiPassword.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.black));
            wifiUsername.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.black));
        }

        @Override
        public void afterTextChanged(final Editable editable) {

        }
    };
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                handled = btnSubmit.isEnabled();
            }
            return  handled;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fritzbox_login);
        containerView = (RelativeLayout) findViewById(R.id.fritx_box_login_layout);
        containerView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        titleBar.setTitle(R.string.fritzbox_login_title).setBackgroundRes(R.color.white);
        titleBar.setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        titleBar.setLeftResource(R.drawable.close_icon_dark, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Closing with the icon always reports CANCELED with an empty intent.
                setResult(RESULT_CANCELED, new Intent());
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });
        // Either value may be null if the screen was started without getStartIntent.
        challenge = getIntent().getStringExtra("challenge");
        sessionId = getIntent().getStringExtra("session_id");
        firtzBoxBodyText = (BrownieTextView) findViewById(R.id.fritzbox_body);
        wifiUsernameTextView = (BrownieTextView) findViewById(R.id.fritzbox_username_textview);
        wifiUsername = (BrownieEditText) findViewById(R.id.fritzbox_username);
        wifiUsernameDivider = findViewById(R.id.fritzbox_username_divider);
        wifiPasswordTextView = (BrownieTextView) findViewById(R.id.fritzbox_password_textview);
        wifiPasswordDivider = findViewById(R.id.fritzbox_password_divider);
        wifiPassword = (BrownieEditText) findViewById(R.id.fritzbox_password);
        btnSubmit = (BrownieButton) findViewById(R.id.fritzbox_login);
        wifiPassword.setTextColor(ContextCompat.getColor(this,R.color.black));
        wifiUsername.addTextChangedListener(textWatcher);
        wifiPassword.addTextChangedListener(textWatcher);
        // Done submits only while the button is visible, which requires a non-empty password, yet
        // it returns true either way so the action is always consumed.
        wifiPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(btnSubmit.getVisibility() == View.VISIBLE) {
                        OnConfirmClick(challenge);
                    }
                    handled = true;
                }
                return  handled;
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                OnConfirmClick(challenge);
            }
        });
        // Runs on every layout pass, including the ones that come from changing the layout params
        // below.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                containerView.getWindowVisibleDisplayFrame(r);
                int screenHeight = containerView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (keypadHeight > 0) {
                    int height = (r.bottom - r.top)  - Utils.dpToPixels(48.0F);
                    _rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                } else {
                    _rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                containerView.setLayoutParams(_rootLayoutParams);
            }
        });
    }

    private void OnConfirmClick(String challenge) {
        // Hiding the button blocks a second tap, and the Done key checks its visibility, so only
        // one request runs; the watcher shows it again on the next edit.
        btnSubmit.setVisibility(View.GONE);
        showProgress(getString(R.string.fritzbox_retrieve_devices));
        hideKeyboard();
        String username = TextUtils.isEmpty(wifiUsername.getText().toString())? "":wifiUsername.getText().toString();
        String password = !TextUtils.isEmpty(wifiPassword.getText().toString())? wifiPassword.getText().toString(): "";
        // The arguments must keep the order username, password, challenge.
        new GetFritzDevices(this).execute(username, password, challenge);
    }

    @Override
    public void onEventReceived(short eventId, short eventStatus, Request request, Response response, Exception exception) {
        super.onEventReceived(eventId, eventStatus, request, response, exception);
        Log.e("FritzBoxLogin", String.format("event: %d; eventStatus: %d", eventId, eventStatus));
        Log.e("FritzBoxLogin", String.format("EventManager.SAVED_DISCOVERED_DEVICES: %d", (short) 5007));

        // The progress dialog closes on every event received, including events this screen does
        // not handle.
        dismissProgress();
        // 5007: saved discovered devices; 1001: completed; 1002: error
        if (eventId == EventManager.SAVED_DISCOVERED_DEVICES) {
            if (eventStatus == EventManager.EVENT_COMPLETED) {
                Log.e("FritzBoxLogin", "Inside EVENT_COMPLETED");
                // onBackPressed closes the screen, and the caller gets the result that was set
                // just before it.
                setResult(RESULT_OK, new Intent().putExtra("name","value"));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                onBackPressed();
            } else if (eventStatus == EventManager.EVENT_ERROR) {
                Log.e("FritzBoxLogin", "Inside EVENT_ERROR");
                setResult(RESULT_CANCELED, new Intent());
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 14 is the request code used by showFritzBoxNotConnectDialog, so this handles results
        // from that error screen.
        if (requestCode == 14
                && resultCode == RESULT_OK) {
            // troubleshoot action 2 closes this screen as cancelled
            int action = data.getIntExtra(
                    "troubleshootaction", 0);
            if (action == 2) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }

    private void hideKeyboard() {
        // Only hide when a view currently has focus
        View view = this.getCurrentFocus();
        if (view != null && view.hasFocus()) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 requests no special hiding behavior.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showProgress(final String message) {
        if (brownieProgress == null) {
            brownieProgress = new BrownieProgress(FritzBoxLoginActivity.this);
        }
        // A null or empty message leaves the text from the previous call on the dialog.
        if (!TextUtils.isEmpty(message)) {
            brownieProgress.showText(message);
        }
        brownieProgress.show();
    }

    private void dismissProgress() {
        if (brownieProgress != null && brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }

    private void showFritzBoxNotConnectDialog() {
        // Clearing the password fires the watcher, which keeps the submit button hidden until the
        // user types again.
        wifiPassword.getText().clear();
        wifiUsername.getText().clear();
        wifiPassword.clearFocus();
        startActivityForResult(FritzBoxNotFoundError.getStartIntent(
                getApplicationContext(), true),
                14);
    }

    /**
     * Queries the box again after a failed login, so the next attempt uses the latest challenge or
     * session id. The query runs off the UI thread; its answer is applied on the UI thread.
     */
    private void getFritzBoxSessionInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FritzBoxUtil fritzBoxUtil = new FritzBoxUtil();
                    // Both exception types below come from this call; for ExecutionException the
                    // cause decides what the user sees.
                    final FritzBoxUtil.SessionInfo sessionInfo = fritzBoxUtil.getFritzSessionInfo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(sessionInfo != null) {
                                // When the returned session id equals this fixed string, only the
                                // challenge is replaced; any other id replaces sessionId and
                                // leaves the challenge unchanged.
                                if("0000000000000000".equals(sessionInfo.sessionId)){
                                    challenge = sessionInfo.challenge;
                                } else {
                                    sessionId = sessionInfo.sessionId;
                                }
                            } else {
                                Toast.makeText(FritzBoxLoginActivity.this, "Unable to retrieve session info from Fritz!Box.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (final ExecutionException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An UnknownHostException cause only shows a toast and keeps the typed
                            // fields; any other cause clears them and opens the error screen with
                            // request 14.
                            if(e.getCause() instanceof UnknownHostException) {
                                Toast.makeText(FritzBoxLoginActivity.this, "Unable to discover Fritz!Box", Toast.LENGTH_LONG).show();
                            } else {
                                showFritzBoxNotConnectDialog();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * onCreate reads back these same two keys.
     */
    public static Intent getStartIntent(final Context context, final String challenge, final String sessionId) {
        Intent starter = new Intent(context, FritzBoxLoginActivity.class);
        starter.putExtra("challenge", challenge);
        starter.putExtra("session_id", sessionId);
        return starter;
    }

    @Override
    public void fritzBoxGetDeviceFailure() {
        dismissProgress();
        showFritzBoxNotConnectDialog();
    }

    @Override
    public void fritzBoxLoginFailure() {
        // Starts the query for a fresh challenge before the fields turn red; it is in place once the
        // box answers.
        getFritzBoxSessionInfo();
        // The progress dialog closes at once, without waiting for the background session query
        // started above.
        dismissProgress();
        wifiPassword.setTextColor(ContextCompat.getColor(getApplicationContext(),
                R.color.brightRed));
        wifiUsername.setTextColor(ContextCompat.getColor(getApplicationContext(),
                R.color.brightRed));
        // Shown through the debug toast helper, not as a regular Toast.
        BrownieToast.showDebugToast(getApplicationContext(), getString(R.string.unable_to_connect_wifi),
                Toast.LENGTH_SHORT);
    }
}
