/*
 * Shows the discovered gateways whose plugin is "hdoug" and lets the user pick one. onCreate
 * filters the stored discovery result into two parallel lists that share indexes: the gateways and
 * their map keys. The inner adapter draws names from the first list, and a tap returns the key
 * from the second as the "gatewayAdded" extra with RESULT_OK. The close icon finishes without a
 * result.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.DeviceDiscoveryResult;
import com.jalnovia.brownie.data.model.Gateway;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import logi.BrownieTextView;

public class HunterDouglasListActivity extends BrownieActivity {

    private ListView hunterDouglasList;
    private ConfigManager configManager;
	private ApplicationManager applicationManager;
	/**
	 * mGateways and mGatewayName must be filled together so that index i in one matches index i in
	 * the other; the click handler relies on this.
	 */
	private ArrayList<Gateway> mGateways = new ArrayList<>();
	private ArrayList<String> mGatewayName = new ArrayList<>();
    private HunterDouglasListAdapter hunterDouglasListAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleBar = true;
        setContentView(R.layout.hunter_douglas_list_activity);
        titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
        titleBar.setBackgroundRes(R.color.lightBlack);
        hunterDouglasList = (ListView) findViewById(R.id.hunter_douglas_multi_suppor_list);

        applicationManager = ApplicationManager.getInstance();
        configManager = applicationManager.getConfigManager();
        DeviceDiscoveryResult deviceDiscoveryResult = configManager.getAppDataModerator().getDeviceDiscoveryResult();
        // The listed order is the map's iteration order, and the plugin comparison ignores case,
        // so "HDOUG" also matches.
        Set<Map.Entry<String, Gateway>> gatewyEntrySet =  deviceDiscoveryResult.getGateways().entrySet();
		    for (Map.Entry<String, Gateway> gatewayEntry : gatewyEntrySet) {
			      if ("hdoug".equalsIgnoreCase(gatewayEntry.getValue().getPlugin())) {
				        mGateways.add(gatewayEntry.getValue());
				        mGatewayName.add(gatewayEntry.getKey());
				    }

	      }
        hunterDouglasListAdapter = new HunterDouglasListAdapter();
        hunterDouglasList.setAdapter(hunterDouglasListAdapter);

	      // The click position i indexes mGatewayName directly, which works because the adapter
	      // shows mGateways in the same order.
	      hunterDouglasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                Intent intent = new Intent();
                intent.putExtra("gatewayAdded", mGatewayName.get(i));
                HunterDouglasListActivity.this.setResult(RESULT_OK, intent);
                HunterDouglasListActivity.this.finish();
            }
        });

    }

    /**
     * Initialised as a field, so it already exists when onCreate passes it to the title bar.
     */
    protected View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishing without setResult leaves the platform default RESULT_CANCELED for the
            // caller.
            HunterDouglasListActivity.this.finish();
        }
    };

    private class HunterDouglasListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGateways==null? 0:mGateways.size();
        }

        @Override
        public Object getItem(int position) {
            return mGateways==null? null:mGateways.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: each inflated row looks up its text view once and stores it in the
            // row's tag, so recycled rows skip findViewById.
            HunterDouglasListHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) HunterDouglasListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.hunter_douglas_ingredient_item_view, null);
                holder = new HunterDouglasListHolder();
                holder.itemName = (BrownieTextView) convertView.findViewById(R.id.hunter_douglas_item_view);
                convertView.setTag(holder);
            } else {
                holder = (HunterDouglasListHolder) convertView.getTag();
            }

            holder.itemName.setText(mGateways.get(position).getName());
            return convertView;
        }
    }

    public static class HunterDouglasListHolder {
        public BrownieTextView itemName;
    }
}
