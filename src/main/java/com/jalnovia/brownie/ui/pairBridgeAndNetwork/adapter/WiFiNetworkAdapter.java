/*
 * Supplies rows for a list of WifiNetwork entries, using the same row layout as the security list.
 * Each row shows an SSID, and the selected one also shows a check icon. The caller hands in the
 * list and later sets the selected name. getView matches that name against each SSID ignoring
 * case, colors the matching row white with its icon shown, and grays the rest. Row views are
 * recycled through a holder kept in the view tag.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.data.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public class WiFiNetworkAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with whatever it receives, which may be null. Every
     * method treats a null list as zero rows.
     */
    List<WifiNetwork> wifiNetworkList = new ArrayList<>();
    LayoutInflater inflater;
    Context context;
    private String selectedWiFiName;

    public WiFiNetworkAdapter(Context context, List<WifiNetwork> wifiList) {
        // Keeps the caller's list object itself, so later changes to it appear once the list view
        // redraws.
        wifiNetworkList = wifiList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    /**
     * Stores the name only and does not request a redraw. Null means no row is highlighted.
     */
    public void currentSelectedWiFiName(String wifiName){
        selectedWiFiName = wifiName;
    }

    @Override
    public int getCount() {
        if (wifiNetworkList == null) {
            return 0;
        }
        return wifiNetworkList.size();
    }

    @Override
    public WifiNetwork getItem(int position) {
        if (wifiNetworkList == null) {
            return null;
        }
        return wifiNetworkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WifiNetwork wifiNetwork = null;
        if (wifiNetworkList == null) {
            return null;
        }
        wifiNetwork = wifiNetworkList.get(position);

        WiFiViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.choose_wifi_network_item, parent, false);
            holder = new WiFiViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (WiFiViewHolder) convertView.getTag();
        }
        // A null entry leaves a recycled row with its previous text and highlight.
        if (wifiNetwork != null) {
            // Only a non-empty SSID is written to the row text. Otherwise the row text is
            // cleared.
            if (!(TextUtils.isEmpty(wifiNetwork.getSsid())) && wifiNetwork.getSsid().length() > 0) {
                holder.wifiName.setText(wifiNetwork.getSsid());
            } else {
                holder.wifiName.setText("");
            }
            // A null SSID never matches, because equalsIgnoreCase returns false for null, so that
            // row is drawn unselected. Both branches reset icon and color because rows are reused.
            if ((selectedWiFiName != null) && selectedWiFiName.equalsIgnoreCase(wifiNetwork.getSsid())) {
                holder.wifiSelectIcon.setVisibility(View.VISIBLE);
                holder.wifiName.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                holder.wifiSelectIcon.setVisibility(View.GONE);
                holder.wifiName.setTextColor(ContextCompat.getColor(context, R.color.create_flow_secondary_text));

            }
        }
        return convertView;
    }

    private class WiFiViewHolder {
        TextView wifiName;
        ImageView wifiSelectIcon;

        public WiFiViewHolder(View item) {
            wifiName = item.findViewById(R.id.choose_network_name);
            wifiSelectIcon = item.findViewById(R.id.choose_network_select_icon);

        }
    }

}
