/*
 * Shows the pair-bridge screen and switches it between a not-connected state and a pairing state.
 * The footer asks the host to enable Bluetooth. checkBleEnableAndChangeTextView applies an on/off
 * Bluetooth state to the views: on switches the texts to pairing, hides the footer and resets the
 * back icon, while off only swaps which body text is visible. The back arrow stops the bridge scan
 * and ends the flow through onComplete. The fromMultiBridge argument swaps in the add-bridge
 * title.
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
import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IBaseInterface;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IBridgeFragment;
import com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces.IPairBridgeAddNetwork;

import logi.BrownieButton;
import logi.BrownieTextView;

public class PairBridgeFragment extends BrownieFragment implements IBridgeFragment {
    private static final String TAG = "PairBridgeFragment";

    private TitleBar titleBar;
    private BrownieTextView pairBridgeHeader, pairBridgeConnect, pairBridgeNotConnect;
    private BrownieButton pairBridgeFooter;
    private IPairBridgeAddNetwork iPairBridge;
    private IBaseInterface iBaseInterface;
    /**
     * This class keeps its own activity reference, set in onAttach and read by onViewCreated and
     * checkBleEnableAndChangeTextView.
     */
    private Activity activity;

    public PairBridgeFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.pair_bridge_fragment, container, false);
    }

    /**
     * The scan stops before onComplete so it does not keep running after this flow is left.
     */
    private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            iPairBridge.stopScanBridge();
            iBaseInterface.onComplete();

        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = view.findViewById(R.id.pair_bridge_title_bar);
        // The same listener object is passed again when checkBleEnableAndChangeTextView resets the
        // left resource.
        titleBar.setLeftResource(R.drawable.back_icon_black, onLeftResourceClick);
        titleBar.setTitle(R.string.pair_bridge_tile);
        titleBar.setTitleColor(ContextCompat.getColor(activity, R.color.black));

        pairBridgeHeader = view.findViewById(R.id.pair_bridge_header);
        pairBridgeConnect = view.findViewById(R.id.pair_bridge_connect_body);
        pairBridgeNotConnect = view.findViewById(R.id.pair_bridge_notConnect_body);
        pairBridgeFooter = view.findViewById(R.id.pair_bridge_footer);
        pairBridgeFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iPairBridge.enableBLE();
            }
        });
        pairBridgeConnect.setText(getString(R.string.pair_bridge_connect_body));
        // With fromMultiBridge set only the title changes, since the body text is set to the same
        // string in both cases.
        if (getArguments() != null && getArguments().getBoolean("fromMultiBridge")) {
            titleBar.setTitle(R.string.add_bridge_title);
            pairBridgeConnect.setText(getString(R.string.pair_bridge_connect_body));
        }
    }

    @Override
    public void onResume() {
        LAP.log(TAG, "OnResume", activityName);
        super.onResume();

    }

    @Override
    public void onPause() {
        LAP.log(TAG, "PairBridge And AddNetwork", "OnPause");
        super.onPause();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity field is set before the casts, so it is available even when the host lacks
        // one of the interfaces. Fields after a failing cast stay unset.
        try {
            if (context instanceof Activity) {
                activity = (Activity) context;
                iPairBridge = (IPairBridgeAddNetwork) activity;
                iBaseInterface = (IBaseInterface) activity;
                activityName = activity.getClass().getSimpleName();
            }
        } catch (ClassCastException ignored) {
        }
        LAP.log(TAG, "onAttach", activityName);
    }

    @Override
    public void onDetach() {
        LAP.log(TAG, "onDetach", activityName);
        super.onDetach();
    }

    @Override
    public void onEventReceived(short bleEvent, short bleState, Exception e) {
    }

    /**
     * Must run after onViewCreated, since it uses the view fields and activity.
     */
    public void checkBleEnableAndChangeTextView(boolean isBleEnable) {
        if (isBleEnable) {
            pairBridgeConnect.setVisibility(View.VISIBLE);
            pairBridgeNotConnect.setVisibility(View.GONE);
            pairBridgeHeader.setText(activity.getString(R.string.pair_bridge_header));
            pairBridgeConnect.setText(activity.getString(R.string.pairing_bridge));
            pairBridgeFooter.setVisibility(View.GONE);
            // The back arrow resource is replaced with -1 while the same click listener is kept.
            titleBar.setLeftResource(-1, onLeftResourceClick);
        } else {

            // Only visibilities change here. The header text, pairing text and hidden footer set
            // by an earlier true call are not restored.
            pairBridgeConnect.setVisibility(View.GONE);
            pairBridgeNotConnect.setVisibility(View.VISIBLE);

        }
    }

}
