package com.jalnovia.brownie.ui.settingMenu.SettingBridge.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;

import logi.BrownieEditText;
import logi.BrownieTextView;

/**
 * Holder for a bridge item in the bridge settings list
 */
public class SettingBridgeHolder extends RecyclerView.ViewHolder {

    /**
     * Root Layout contains all the view
     */
    protected final RelativeLayout rootLayout;

    /**
     * Bridge firmware text view
     */
    protected BrownieTextView bridgeFWVersion;

    /**
     * Bridge Wi-Fi name
     */
    protected BrownieTextView bridgeWifiName;


    /**
     * Bridge name
     */
    protected BrownieEditText bridgeName;

    /**
     * Display the word like "Change Wi-Fi"
     */
    protected LinearLayout changeWiFiLayout;

    /**
     * Wifi icon included good wifi and weak wifi in UI
     */
    protected LinearLayout changeWifiIconLayout;

    /**
     * layout for locked icon
     */
    protected LinearLayout lockedIconLayout;

    /**
     * Icon shown when the bridge is not reachable
     */
    protected final ImageView bridgeNotDisplayIcon;

    /**
     * Looks up every child of bridge_list_item once, so binding reuses these references instead of
     * searching the view tree each time; an id missing from the layout leaves its field null.
     */
    public SettingBridgeHolder(final View view) {
        super(view);
        this.rootLayout = view.findViewById(R.id.bridge_view_root);
        this.bridgeFWVersion = view.findViewById(R.id.bridge_firmware);
        this.bridgeWifiName = view.findViewById(R.id.bridge_wifi_name);
        this.bridgeName = view.findViewById(R.id.bridge_name);
        this.changeWiFiLayout = view.findViewById(R.id.change_wifi_layout);
        this.changeWifiIconLayout = view.findViewById(R.id.change_wifi_icon_layout);
        this.lockedIconLayout = view.findViewById(R.id.locked_icon_layout);
        // Shown only for the row whose bridge id matches the MAC the adapter was given through
        // bridgeNotReachable.
        this.bridgeNotDisplayIcon =view.findViewById(R.id.bridge_not_reachable);
    }


}
