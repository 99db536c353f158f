/*
 * Shows the change-Wi-Fi instructions with an empty title and asks the host to turn on Bluetooth
 * as soon as the view is built. Its footer ends the flow through the host's onComplete. When the
 * bridgeRest argument is true, the texts switch to reset instructions and the footer is hidden, so
 * the page offers no button to leave. BLE events are ignored here.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IBaseInterface;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IPairBridgeAddNetwork;

import logi.BrownieButton;
import logi.BrownieTextView;

public class ChangeWifiFragment extends BrownieFragment implements IBridgeFragment {

    private static final String TAG = "ChangeWifiFragment";
    private IPairBridgeAddNetwork iPairBridge;
    private IBaseInterface iBaseInterface;

    public ChangeWifiFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.change_wifi_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TitleBar changeWifiTitleBar = view.findViewById(R.id.change_wifi_title_bar);
        changeWifiTitleBar.setTitle("");

        BrownieTextView connectHeader = view.findViewById(R.id.connect_header);
        BrownieTextView connectBody = view.findViewById(R.id.connect_body);
        BrownieButton changeWifiFooter = view.findViewById(R.id.change_wifi_footer);
        // Runs on every view creation, including a return to this page, and needs onAttach to have
        // set iPairBridge first.
        iPairBridge.enableBLE();
        changeWifiFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iBaseInterface.onComplete();
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The key is read exactly as spelled. A missing key or a false value keeps the
            // change-Wi-Fi texts and the footer.
            if (bundle.getBoolean("bridgeRest")) {
                connectHeader.setText(R.string.lets_reset);
                connectBody.setText(R.string.reset_instruction);
                changeWifiFooter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both IBaseInterface and IPairBridgeAddNetwork. A failed cast is
        // swallowed, so iPairBridge stays unset if either cast fails, and onViewCreated depends on
        // it.
        try {
            if (context instanceof Activity) {
                activity = (Activity) context;
                iBaseInterface = (IBaseInterface) activity;
                iPairBridge = (IPairBridgeAddNetwork) activity;
                // Sets the activity name that the following onAttach log records.
                activityName = activity.getClass().getSimpleName();
            }
        } catch (ClassCastException ignored) {
        }
        LAP.log(TAG, "onAttach", activityName);
    }

    @Override
    public void onDetach() {
        LAP.log(TAG, "Change Wifi", "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        LAP.log(TAG, "Change Wifi", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        LAP.log(TAG, "Change Wifi", "onPause");
        super.onPause();
    }

    /**
     * Left empty so BLE events delivered to this page have no effect.
     */
    @Override
    public void onEventReceived(short bleEvent, short bleError, Exception e) {

    }


}
