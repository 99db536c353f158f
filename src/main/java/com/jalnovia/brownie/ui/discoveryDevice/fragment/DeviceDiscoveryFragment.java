/*
 * Shows the progress and results of a device scan and lets the user continue, stop the scan or
 * fall back to adding a device by hand. The hosting activity pushes gateway lists through
 * onNotifyChanged and drives the screen through onStartScan and onScanComplete. Each gateway list
 * is flattened into header rows and name-sorted device rows, which the inner adapter renders. The
 * footer button calls back into the host through IDiscoverDevice, so the host activity must
 * implement that interface, and the arguments bundle must carry "Plugin" and "ScanningFlow".
 */
package com.jalnovia.brownie.ui.discoveryDevice.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.ui.discoveryDevice.DeviceDiscoveryActivity;
import com.jalnovia.brownie.ui.discoveryDevice.DeviceDiscoveryItems;
import com.jalnovia.brownie.ui.discoveryDevice.interfaces.IDiscoverDevice;
import com.jalnovia.brownie.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import logi.BrownieButton;
import logi.BrownieTextView;

public class DeviceDiscoveryFragment extends BrownieFragment implements DeviceDiscoveryActivity.IScanningDevice {

    private static final String TAG = "DiscoverDeviceFragment";
    /**
     * Alpha given to every device-name row, which draws the names semi-transparent.
     */
    private static final float UNSELECTED_ALPHA = 0.49f;


    /**
     * Latest gateway list copied in by onNotifyChanged; its size decides in onScanComplete whether
     * the list or the empty-result view is shown.
     */
    private ArrayList<Gateway> mGateways = new ArrayList<>();
    /**
     * Flattened rows read directly by the adapter; the whole list is replaced on each
     * onNotifyChanged before the adapter is told to refresh.
     */
    private ArrayList<DeviceDiscoveryItems> mDeviceDiscoveryItems = new ArrayList<>();
    private DeviceListAdapter deviceListAdapter;

    private IDiscoverDevice iDiscoverDevice;

    private ListView deviceList;
    private ProgressBar discoverDeviceProgress;
    private RelativeLayout progressContainer;
    private BrownieTextView progressText;

    /**
     * Taken from the "ScanningFlow" argument; together with a null plugin it decides whether the
     * manual-add link appears once the scan finishes.
     */
    private boolean isScanningFlow;
    private Context context;
    private NetworkMonitor networkMonitor;

    private BrownieTextView noDeviceFound;
    private BrownieTextView noDeviceFoundText;
    private BrownieTextView wifiName;

    private BrownieButton scanDiscoveryFinish;
    /**
     * Taken from the "Plugin" argument; a non-null value keeps the manual-add link hidden.
     */
    private String plugin;
    /**
     * Set only by onScanComplete and kept while this fragment instance lives, so a rebuilt view
     * can restore the finished state and the footer button knows which action to take.
     */
    private boolean isScanCompleted;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.discovery_device_fragment, container, false);
        deviceList = (ListView) rootView.findViewById(R.id.device_list);
        // Relies on the activity field set in onAttach, which runs before onCreateView.
        networkMonitor = NetworkMonitor.getInstance(activity);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        plugin = getArguments().getString("Plugin");
        isScanningFlow = getArguments().getBoolean("ScanningFlow");
        noDeviceFound = (BrownieTextView) rootView.findViewById(R.id.no_device_found);
        scanDiscoveryFinish = (BrownieButton) rootView.findViewById(R.id.scan_discovery_finish);
        progressContainer = (RelativeLayout) rootView.findViewById(R.id.discovery_devices_progress_container);
        discoverDeviceProgress = (ProgressBar) rootView.findViewById(R.id.brownie_progress);
        noDeviceFoundText = (BrownieTextView) rootView.findViewById(R.id.no_device_discovered);
        wifiName = (BrownieTextView) rootView.findViewById(R.id.no_device_discovered_wifi_name);
        progressText = (BrownieTextView) rootView.findViewById(R.id.brownie_progress_text);

        // A blank or whitespace-only SSID falls back to the mobile-data label; for example an SSID
        // of " " trims to empty and the mobile-data string is shown.
        String wifiName = TextUtils.isEmpty(networkMonitor.getSsid().trim()) ? getString(R.string.mobile_data) : networkMonitor.getSsid().trim();
        progressText.setText(getString(R.string.device_discovery_progress_text, wifiName));
        progressText.setVisibility(View.VISIBLE);

        if (plugin != null) {
            noDeviceFound.setVisibility(View.GONE);
        }
        deviceListAdapter = new DeviceListAdapter();
        deviceList.setAdapter(deviceListAdapter);

        // When the view is rebuilt after the scan already finished, the completed layout is
        // replayed; otherwise the manual-add link stays hidden while scanning.
        if (isScanCompleted) {
            onScanComplete();
        } else {
            onDisableFooter();
        }

        noDeviceFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iDiscoverDevice.navigateToManualAddDevice();
            }
        });

        // The footer button has two roles: continue to the add screen after a finished scan, or
        // stop a running scan and show the empty-result view.
        scanDiscoveryFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If scan is performed successfully
                if (isScanCompleted) {
                    iDiscoverDevice.navigateToAddDiscoveryDeviceScreen();
                } else {
                    //If scanning is still in progress, stop scan
                    iDiscoverDevice.stopDeviceScan();
                    // After stopping early the host refreshes its title, the list is hidden and
                    // the button is relabelled as finish.
                    iDiscoverDevice.updateTitleBar();
                    noDeviceFound();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Switches to the empty-result state: hides the list, shows the message with the current
     * network name (or the mobile-data label) and relabels the footer button.
     */
    private void noDeviceFound() {

        deviceList.setVisibility(View.GONE);
        noDeviceFoundText.setVisibility(View.VISIBLE);
        String wifiSSID = TextUtils.isEmpty(networkMonitor.getSsid().trim()) ? getString(R.string.mobile_data) : networkMonitor.getSsid().trim();
        wifiName.setVisibility(View.VISIBLE);
        wifiName.setText(getString(R.string.device_discovery_wifi_name, wifiSSID));
        scanDiscoveryFinish.setText(R.string.device_discovery_finish);
    }

    @Override
    public void onAttach(Activity activity) {
        LAP.log(TAG, "onAttach", "in");
        super.onAttach(activity);
        try {
            this.activity = activity;
            // The host activity is used as the IDiscoverDevice target for every navigation and
            // title callback made by this fragment.
            iDiscoverDevice = (IDiscoverDevice) this.activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        LAP.log(TAG, "onDetach", "in");
        super.onDetach();
    }

    @Override
    public void onNotifyChanged(ArrayList<Gateway> mGateways) {
        this.mGateways.clear();
        for (Gateway gateway : mGateways) {
            this.mGateways.add(gateway);
        }
        mDeviceDiscoveryItems = getDeviceDiscoveryItems(this.mGateways);
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the screen back into the scanning state: footer, manual-add link and empty-result views
     * are hidden and the progress area shows the current network name.
     */
    public void onStartScan() {
        scanDiscoveryFinish.setVisibility(View.GONE);
        noDeviceFound.setVisibility(View.GONE);
        noDeviceFoundText.setVisibility(View.GONE);
        wifiName.setVisibility(View.GONE);
        String wifiSSID = TextUtils.isEmpty(networkMonitor.getSsid().trim()) ? getString(R.string.mobile_data) : networkMonitor.getSsid().trim();
        progressText.setText(getString(R.string.device_discovery_progress_text, wifiSSID));
        progressText.setVisibility(View.VISIBLE);
        discoverDeviceProgress.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the scan as finished, hides the progress area and chooses between the device list and
     * the empty-result view based on the gateways received so far.
     */
    public void onScanComplete() {
        isScanCompleted = true;
        iDiscoverDevice.updateTitleBar();
        discoverDeviceProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        // The manual-add link is offered only in the scanning flow and only when no plugin was
        // given.
        if (plugin == null && isScanningFlow) {
            noDeviceFound.setVisibility(View.VISIBLE);
        }

        scanDiscoveryFinish.setVisibility(View.VISIBLE);
        noDeviceFoundText.setVisibility(View.GONE);
        wifiName.setVisibility(View.GONE);

        // With at least one gateway the list is shown and the footer becomes an enabled finish
        // button on a white background; an empty list leads to the empty-result view.
        if (mGateways.size() > 0) {
            deviceList.setVisibility(View.VISIBLE);
            scanDiscoveryFinish.setText(R.string.device_discovery_finish);
            scanDiscoveryFinish.setEnabled(true);
            scanDiscoveryFinish.setBackgroundResource(R.color.white);

        } else if (mGateways.size() == 0) {
            noDeviceFound();
        }
    }

    /**
     * Keeps the manual-add link hidden while a scan is still running.
     */
    private void onDisableFooter() {
        noDeviceFound.setVisibility(View.GONE);
    }

    /**
     * Holds the name view of one device row.
     */
    private static class DeviceDiscoverHolder {
        public BrownieTextView deviceName;
    }

    /**
     * Reads mDeviceDiscoveryItems from the enclosing fragment on every call, so replacing that
     * field and calling notifyDataSetChanged is enough to redraw the list.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public DeviceListAdapter() {

            mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return (mDeviceDiscoveryItems == null) ? 0 : mDeviceDiscoveryItems.size();
        }

        @Override
        public DeviceDiscoveryItems getItem(int position) {
            return (mDeviceDiscoveryItems == null) ? null : mDeviceDiscoveryItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row with a gateway name becomes a header; otherwise a row with an ingredient
            // becomes a device row showing the ingredient name, dimmed and faded in.
            DeviceDiscoveryItems item = getItem(position);
            // The fade-in animation is loaded for every row but started only on device rows.
            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

            if (item.getGatewayName() != null) {
                convertView = mInflater.inflate(R.layout.device_headrer_view, null);
                BrownieTextView fritzBoxName = (BrownieTextView) convertView.findViewById(R.id.device_header_name);
                fritzBoxName.setText(item.getGatewayName());
            } else if (item.getIngredient() != null) {
                convertView = mInflater.inflate(R.layout.device_discovery_item, parent, false);
                DeviceDiscoverHolder holder = new DeviceDiscoverHolder();
                holder.deviceName = (BrownieTextView) convertView.findViewById(R.id.device_name);
                holder.deviceName.setText(item.getIngredient().getName());
                holder.deviceName.setAlpha(UNSELECTED_ALPHA);
                holder.deviceName.startAnimation(fadeIn);
            }
            return convertView;
        }
    }

    /**
     * Emits each gateway's header followed by its ingredients in name order; for example a gateway
     * with ingredients named "Lamp" and "Bulb" yields the header, then "Bulb", then "Lamp".
     */
    private ArrayList<DeviceDiscoveryItems> getDeviceDiscoveryItems(ArrayList<Gateway> mGateways) {
        ArrayList<DeviceDiscoveryItems> deviceDiscoveryItems = new ArrayList<>();
        for (Gateway gateway : mGateways) {
            deviceDiscoveryItems.add(new DeviceDiscoveryItems(AppUtils.getName(gateway)));
            HashMap<String, Ingredient> ingredientHashMap = sortByIngredient(gateway.getIngredients());
            for (Ingredient ingredient : ingredientHashMap.values()) {
                deviceDiscoveryItems.add(new DeviceDiscoveryItems(ingredient));
            }
        }
        return deviceDiscoveryItems;
    }

    /**
     * Sort the @{@link Ingredient} according to @Name in ascending Order.
     * @param ingredients @{@link Ingredient}.
     * @return
     */
    public static HashMap<String, Ingredient> sortByIngredient(HashMap<String, Ingredient> ingredients) {

        // Map entries are copied into a list because a map cannot be sorted in place.
        List<Map.Entry<String, Ingredient>> list = new LinkedList<Map.Entry<String, Ingredient>>(
                ingredients.entrySet());

        // Orders entries by ingredient name with String.compareTo, which is case-sensitive, so
        // "Zed" sorts before "apple".
        Collections.sort(list, new Comparator<Map.Entry<String, Ingredient>>() {

            public int compare(Map.Entry<String, Ingredient> o1,
                               Map.Entry<String, Ingredient> o2) {

                return (o1.getValue().getName()).compareTo(o2.getValue().getName());
            }

        });

        //put sorted list into map again
        HashMap<String, Ingredient> sortedHashMap = new LinkedHashMap<String, Ingredient>();
        // The result is a LinkedHashMap, which keeps insertion order, so iterating its values
        // follows the sorted order even though the declared type is HashMap.
        for (Iterator<Map.Entry<String, Ingredient>> it = list.iterator(); it.hasNext(); ) {
            Map.Entry<String, Ingredient> entry = it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }


}
