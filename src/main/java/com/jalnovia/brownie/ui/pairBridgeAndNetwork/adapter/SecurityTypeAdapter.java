/*
 * Supplies rows for a list of security type names. Each row uses the shared network-choice row
 * layout, which holds a name and a check icon. The caller passes the names once and sets the
 * selected name through currentSelectedSecurityName. getView then compares each row's name to that
 * selection without regard to case and highlights the match. Rows are recycled through a holder
 * kept in the view tag.
 */
package com.jalnovia.brownie.ui.pairBridgeAndNetwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;

public class SecurityTypeAdapter extends BaseAdapter {
    String[] securityNames;
    Context context;
    LayoutInflater inflater;
    private String selectedSecurityName;

    public SecurityTypeAdapter(Context context, String[] display_name) {
        securityNames = display_name;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Only stores the name and does not ask for a redraw, so rows already on screen keep their old
     * highlight until the list refreshes them. Passing null clears the selection.
     */
    public void currentSelectedSecurityName(String securityNameSelected){
        selectedSecurityName = securityNameSelected;
    }

    @Override
    public int getCount() {
        if (securityNames == null) {
            return 0;
        }
        return securityNames.length;
    }

    @Override
    public Object getItem(int position) {
        if (securityNames == null) {
            return null;
        }
        return securityNames[position];
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String securityName = null;
        if (securityNames == null) {
            return null;
        }
        securityName = securityNames[position];
        SecurityTypeHolder holder;
        // A fresh row is inflated and its holder stored in the tag. A recycled row reuses that
        // holder and skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.choose_wifi_network_item, parent, false);
            holder = new SecurityTypeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SecurityTypeHolder) convertView.getTag();
        }
        // A null entry in the array leaves a recycled row showing whatever it held before.
        if (securityName != null) {
            holder.securityName.setText(securityName);

            // Both branches set icon visibility and text color because a row once drawn as
            // selected may be reused for an unselected name, and the reverse.
            if (selectedSecurityName != null && selectedSecurityName.equalsIgnoreCase(securityName)) {
                holder.securitySelectedIcon.setVisibility(View.VISIBLE);
                holder.securityName.setTextColor(ContextCompat.getColor(context, R.color.white));

            } else {
                holder.securitySelectedIcon.setVisibility(View.GONE);
                holder.securityName.setTextColor(ContextCompat.getColor(context, R.color.create_flow_secondary_text));
            }
        }
        return convertView;
    }

    private class SecurityTypeHolder {
        TextView securityName;
        ImageView securitySelectedIcon;

        public SecurityTypeHolder(View item) {
            securityName = item.findViewById(R.id.choose_network_name);
            securitySelectedIcon = item.findViewById(R.id.choose_network_select_icon);
        }
    }
}
