package com.jalnovia.brownie.ui.popSwitch.popButtonDiscovery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.ui.popSwitch.FragmentSwitchListener;

import logi.BrownieButton;
import logi.BrownieTheme;
import logi.BrownieToast;

/**
 * Shows the searching state while ConfigManager runs button association. Cancel or failure pops
 * this fragment off the back stack.
 */
public class PopButtonSearchFragment extends BrownieFragment implements IEventObserver {

    /**
     * Must stay equal to the extra keys read by NameYourSwitchActivity.
     */
    public static final String SWITCH_MAC_ADDR = "mac";
    public static final String SWITCH_COLOR = "Color";

    private static final String TAG = "PopButtonSearchFragment";
    private BrownieButton cancelButton; // The cancel button used to cancel pairing
    private View search_progress = null;

    private Handler timeoutHandler = new Handler();
    private Runnable onTimeout; // on time out of button pairing, this runnable class is called
    private boolean popPending = false; // set when a pop was requested after state was saved
    private View parentView; // The overall view of this page to change colors as pairing happens
    FragmentSwitchListener mFragmentSwitchListener;

    private ConfigManager configManager;
    private EventManager eventManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.button_search_fragment, container, false); // Inflate the fragment into the parent view
        search_progress = parentView.findViewById(R.id.brownie_progress_text);
        cancelButton = parentView.findViewById(R.id.cancel_discovery);

        // Association is stopped before the fragment is popped.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LAP.log(TAG, "onClick", "BUTTON_PAIRING_CANCELLED");
                BrownieToast.showDebugToast(activity, "Button discovery cancelled", Toast.LENGTH_LONG);
                configManager.stopButtonAssociation(); // Stop button association
                cancelAction();
            }
        });

        return parentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every onStart starts association again and builds a fresh timeout runnable.
        if (configManager == null) {
            configManager = ApplicationManager.getInstance().getConfigManager();
        }

        // When pairing times out, the search is treated as failed
        onTimeout = new Runnable() {
            @Override
            public void run() {
                onFailure();
            }
        };

        configManager.startButtonAssociation();// Start pairing
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentSwitchListener, or this cast throws.
        mFragmentSwitchListener = (FragmentSwitchListener) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFragmentSwitchListener.updateHeader(R.color.brightRed, R.color.white, R.string.button_discovery_connecting, false);

    }

    @Override
    public void onResume() {
        LAP.log(TAG, "onResume", "in");
        super.onResume();
        if (eventManager == null) {
            eventManager = ApplicationManager.getInstance().getEventManager();
        }
        // Events arrive only between onResume and onPause. A timeout already posted still runs
        // while paused.
        eventManager.addObserver(this);
        if (popPending) {
            popPending = false;
            cancelAction();
        }
    }

    @Override
    public void onPause() {
        LAP.log(TAG, "onPause", "in");

        if (eventManager != null) {
            eventManager.removeObserver(this);
        }

        super.onPause();
    }

    @Override
    public void onEventReceived(short event, short eventStatus, Request request, Response response, Exception e) {
        LAP.log(TAG, "onEventReceived", "event : " + event + "  eventStatus : " + eventStatus + " request : " + request + "  response : " + response);
        if (event == EventManager.HTTP_START_BUTTON_DISCOVERY) {
            if (response.getEventStatus() == EventManager.EVENT_ERROR) { // If you get an error, call failed
                onFailure();
                LAP.log(TAG, "onEventReceived", "HTTP_START_BUTTON_DISCOVERY : Error is Setting Bridge in Discovery MODE ");
            } else if (response.getEventStatus() == EventManager.EVENT_COMPLETED) { // Else, we wait the designated 60 secs
                timeoutHandler.postDelayed(onTimeout, 60000L);
                LAP.log(TAG, "onEventReceived", "HTTP_START_BUTTON_DISCOVERY : Started button discovery");
            }
        }
    }


    /**
     * onFailure() allows cleanup when button pairing fails
     */
    private void onFailure() {
        LAP.log(TAG, "onFailure", "BUTTON_PAIRING_FAILED");

        cancelAction();
    }

    /**
     * This method removes the timeout callback and pops this fragment off the back stack
     */
    private void cancelAction() {
        // Reached from both cancel and failure. Removing a callback that is not queued has no
        // effect.
        timeoutHandler.removeCallbacks(onTimeout);
        FragmentManager fm = getFragmentManager();
        // The manager is null once detached; popping is then skipped.
        if (fm != null) {
            if (fm.isStateSaved()) {
                popPending = true;
            } else {
                fm.popBackStack();
            }
        }
    }

    /**
     * onSuccess(String port) allows cleanup when button pairing succeeds
     *
     * @param port The identifier of the paired button
     */

    private void onSuccess(final String port) {
        timeoutHandler.removeCallbacks(onTimeout);
        final int buttonColorCode = ApplicationManager.getInstance().getConfigManager().
                getButton(port).getInfo().getColor();
        BrownieTheme.Theme theme = BrownieTheme.getTheme(buttonColorCode);
        parentView.setBackgroundColor(ContextCompat.getColor(activity, theme.getBgColor()));
        mFragmentSwitchListener.updateHeader(theme.getBgColor(), theme.getFontColor(),
                R.string.button_discovery_success, theme.isLightTheme());
        cancelButton.setVisibility(View.GONE);
        search_progress.setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNamePopScreen(port, buttonColorCode);
            }
        }, 3000);
    }


    /**
     * This method builds the arguments for the naming screen
     *
     * @param port      The identifier of the paired button
     * @param switchRes The color code of the switch
     */
    private void showNamePopScreen(final String port, int switchRes) {
        Bundle bundle = new Bundle();

        bundle.putString(SWITCH_MAC_ADDR, port);
        bundle.putSerializable(SWITCH_COLOR, switchRes);
    }

}
