/*
 * Lets the user pick a gateway type to add by hand and then starts the matching setup path.
 * onResume rebuilds the list from the bundled supported-gateway file plus the cloud gateway list,
 * and fetches the cloud list through configManager when the discovery manager holds none. A tapped
 * local gateway goes through navigateToNext to device discovery or the "fritzbox" session check,
 * while a cloud gateway is paired through configManager and its replies arrive in onEventReceived.
 * Cloud requests are guarded by delayed runnables on one Handler that post an error event if no
 * reply comes first, and each reply removes its runnable. A pairing counts as finished only once
 * both the FIRE_BASE_UPDATE_GATEWAY event and a "gateWayAddComplete" intent have arrived, in
 * either order.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.data.model.DiscoveredGateWay;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.discoveryDevice.troubleshooting.FritzBoxNotFoundError;
import com.jalnovia.brownie.util.AppUtils;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import logi.BrownieButton;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.BrownieTheme;
import logi.BrownieToast;

import org.json.JSONException;
import org.json.JSONObject;

public class AddManualDeviceActivity extends DeviceDiscoveryBaseActivity implements GetFritzDevices.IGetFritzBoxDeviceInterface {

    /**
     * Row model for the list view: wraps one DiscoveredGateWay so the adapter, the sort comparator
     * and the click handler all read the same object by position.
     */
    public class DeviceList {
        final DiscoveredGateWay discoveredGateWay;

        public DeviceList(DiscoveredGateWay discover) {
            discoveredGateWay = discover;
        }
    }

    /**
     * Orders rows by gateway name with String.compareTo, which is case-sensitive, so "Zeta" sorts
     * before "alpha" because upper-case letters compare lower.
     */
    private class DeviceListCompare implements Comparator<DeviceList> {

        @Override
        public int compare(DeviceList object1, DeviceList object2) {
            return object1.discoveredGateWay.getName().compareTo(object2.discoveredGateWay.getName());
        }
    }

    /**
     * View holder stored in each row's tag so a recycled row reuses its text view instead of
     * looking it up again.
     */
    public static class ManualDeviceHolder {
        public BrownieTextView deviceName;
    }

    private static final String TAG = "AddManualDeviceActivity";
    /**
     * Request code for the login screen; a RESULT_OK reply under this code ends the activity
     * through onBackPressed.
     */
    private static final int DISCOVER_FRITZBOX = 1010;
    /**
     * Builds the launch intent; the "ScanningFlow" extra set here is read back in onCreate and
     * decides the title-bar icon, the finish button target and what result is returned.
     */
    public static Intent getStartIntent(final Context context, final boolean isScanningFlow) {
        final Intent mIntent = new Intent(context, AddManualDeviceActivity.class);
        mIntent.putExtra("ScanningFlow", isScanningFlow);
        return mIntent;
    }

    private boolean isScanningFlow;

    private List<DeviceList> deviceList;

    private ManualDeviceAdapter manualDeviceAdapter;

    private ListView deviceListView;

    protected EventManager eventManager;
    private HashMap<String, Gateway> fullIngredients;

    /**
     * Last pairing event seen; returnResult acts only when this equals FIRE_BASE_UPDATE_GATEWAY,
     * and onCreate resets it to 0.
     */
    private short addGatewayState = 0;
    private String addedGatewayID;
    private BrownieProgress brownieProgress;
    /**
     * Set from the "host" extra in handleGateAdditions; it is the second condition returnResult
     * needs besides addGatewayState.
     */
    private boolean isGateWayAdditionSuccess = false;
    private ProgressBar progress;
    private NetworkMonitor networkMonitor;

    public AddManualDeviceActivity(){

        isScanningFlow = false;
    }

    /**
     * Shared by both timeout runnables so onEventReceived, INTERNET_DOWN handling and onDestroy
     * can cancel them with removeCallbacks.
     */
    private final Handler addManualDeviceHandler = new Handler();
    /**
     * Timeout for the cloud gateway list request: if still queued after GET_CLOUD_GATEWAY_TIMEOUT,
     * it injects an error event so onEventReceived shows the server dialog and hides the spinner.
     */
    private final Runnable getCloudGatewayRunnable = new Runnable() {
        @Override
        public void run() {
            configManager.sendEvent(EventManager.HTTP_DISCOVER_CLOUD_GATEWAY, EventManager.EVENT_ERROR);
        }
    };

    /**
     * Timeout for cloud pairing, posted when a cloud row is tapped; firing sends HTTP_PAIR_GATEWAY
     * with EVENT_ERROR, which hides the progress dialog and shows the server dialog.
     */
    private final Runnable getCloudGatewayUrlRunnable = new Runnable() {
        @Override
        public void run() {
            configManager.sendEvent(EventManager.HTTP_PAIR_GATEWAY, EventManager.EVENT_ERROR);
        }
    };

    /**
     * Dispatches on the event type; every branch that answers a guarded request first removes the
     * matching timeout runnable, so a late reply and a fired timeout are not both handled.
     */
    @Override
    public void onEventReceived(final short event, final short responseCode, final Request request, final Response response, final Exception exception) {
        LAP.log(TAG, "onEventReceived", "event=" + event);
        super.onEventReceived(event, responseCode, request, response, exception);
        if (event == EventManager.HTTP_PAIR_GATEWAY) {
            hideProgressBar();
            addManualDeviceHandler.removeCallbacks(getCloudGatewayUrlRunnable);
            if (responseCode == EventManager.EVENT_COMPLETED) {
                addGatewayState = event;
                // Subscribing here is what makes the later FIRE_BASE_UPDATE_GATEWAY event reach
                // this activity and complete the addition.
                ApplicationManager.getInstance().getConfigManager().subscribeChildForEvent(EventManager.FIRE_BASE_UPDATE_GATEWAY);

                try {
                    // The pairing reply body must be JSON with a "webPage" key; a non-empty URL is
                    // opened in an external viewer, while a missing key or null response is caught
                    // and only logged.
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    String webPageURL = jsonObject.getString("webPage");
                    if (!TextUtils.isEmpty(webPageURL)) {
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(webPageURL)));
                    }
                }  catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else if (responseCode == EventManager.EVENT_ERROR) {
                LAP.error(TAG, "onEventReceived", "E0016", "Http Pair Gateway Error");
                showLogiServerNotReachableDialog();
            }
        }
        else if (event == EventManager.FIRE_BASE_UPDATE_GATEWAY) {
            addGatewayState = event;
            try {
                // The event extra is a JSON string whose "data" key holds the new gateway id; if
                // parsing fails the previous id (reset to empty in onCreate) is kept.
                JSONObject object = new JSONObject((String) response.getExtra());
                addedGatewayID = object.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LAP.log(TAG, "AddedGatewayId", "addedGatewayID=" + addedGatewayID);
            // Finishes only if the "gateWayAddComplete" intent has also been received; otherwise
            // the later intent calls returnResult again.
            returnResult();


        } else if (event == EventManager.HTTP_DISCOVER_CLOUD_GATEWAY) {
            addManualDeviceHandler.removeCallbacks(getCloudGatewayRunnable);
            if (responseCode == EventManager.EVENT_COMPLETED) {
                // A completed reply is saved into the discovery data first, so getSupportedGateWay
                // returns the new list when it is read on the next line.
                if (response != null && response.getResponseBody() != null) {
                    LAP.log(TAG, "Discover Cloud Gateway", "gateway=" + response.getResponseBody() + response.getResponseStatusMessage());
                    discoveryHelperClass.saveDiscoveryCloudGateWay(response);
                    initCloudGateway(discoveryManager.getSupportedGateWay());
                }
            } else if (responseCode == EventManager.EVENT_ERROR) {
                LAP.error(TAG, "onEventReceived", "E0015", "Retrieve Cloud Gateway Error");
                progress.setVisibility(View.GONE);
                showLogiServerNotReachableDialog();
                LAP.log(TAG, "Discover Cloud Gateway", "gateway=Response for EventManager.HTTP_DISCOVER_CLOUD_GATEWAY is null");
                if (exception != null)
                    LAP.log(TAG, "Discover Cloud Gateway", "Response for EventManager.HTTP_DISCOVER_CLOUD_GATEWAY is null=" + exception);
            }
        } else if (event == EventManager.INTERNET_DOWN) {
            // Dismisses both progress indicators and drops both pending timeouts, so losing the
            // connection does not later raise the server error dialog.
            hideProgressBar();
            progress.setVisibility(View.GONE);
            addManualDeviceHandler.removeCallbacks(getCloudGatewayUrlRunnable);
            addManualDeviceHandler.removeCallbacks(getCloudGatewayRunnable);
        } else if (event == EventManager.SAVED_DISCOVERED_DEVICES) {
            hideProgressBar();
            // Log tags here are fixed strings separate from TAG.
            if (responseCode == EventManager.EVENT_COMPLETED) {
                Log.e("FritzBoxLogin", "Inside EVENT_COMPLETED");
                setResult(RESULT_OK, new Intent().putExtra("name", "value"));
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                onBackPressed();
            } else if (responseCode == EventManager.EVENT_ERROR) {
                Log.e("FritzBoxLogin", "Inside EVENT_ERROR");
            }
        }
    }

    /**
     * Both conditions are needed; for example the intent setting isGateWayAdditionSuccess may
     * arrive first, the call does nothing, and the FIRE_BASE_UPDATE_GATEWAY event later finds both
     * set and closes the screen.
     */
    private void returnResult() {
        if ((addGatewayState == EventManager.FIRE_BASE_UPDATE_GATEWAY) && isGateWayAdditionSuccess) {
            BrownieToast.showDebugToast(this, "Successfully added device to Config", Toast.LENGTH_LONG);
            loadDiscoverySuccessAndErrorActivity(true);
        }
    }

    /**
     * Appends cloud gateways to rows already built by initSupportedGateway, then sorts the whole
     * list, so local and cloud entries end up interleaved by name; a null list adds nothing but
     * still sorts and hides the spinner.
     */
    private void initCloudGateway(final List<DiscoveredGateWay> mDiscoveryGateWay) {
        for (int i = 0; (mDiscoveryGateWay != null) && i < mDiscoveryGateWay.size(); i++) {
            final DeviceList mDevice = new DeviceList(mDiscoveryGateWay.get(i));
            final String plugin = mDiscoveryGateWay.get(i).getPlugin();
            // Plugins that allow several instances are always listed; others are skipped once
            // already added, e.g. an added single-instance plugin disappears while an added
            // multi-instance one stays.
            if (discoveryHelperClass.isGatewaySupportMultiple(plugin)) {
                deviceList.add(mDevice);
            } else if (!discoveryHelperClass.isGatewayAlreadyAdded(plugin)) {
                deviceList.add(mDevice);
            }
        }

        Collections.sort(deviceList, new DeviceListCompare());
        manualDeviceAdapter.notifyDataSetChanged();
        progress.setVisibility(View.GONE);
    }

    /**
     * Called by GetFritzDevices when the device list fails; opens the error screen under request
     * 14 with flag true, whereas session failures pass false.
     */
    @Override
    public void fritzBoxGetDeviceFailure() {
        hideProgressBar();
        startActivityForResult(FritzBoxNotFoundError.getStartIntent(getApplicationContext(), true), 14);
    }

    @Override
    public void fritzBoxLoginFailure() {

    }

    /**
     * Only a successful add in the scanning flow returns the "gatewayAdded" id to the caller;
     * every other case just finishes without setting a new result here.
     */
    private void loadDiscoverySuccessAndErrorActivity(boolean success) {
        if (isScanningFlow && success) {
            Intent goBackToDashboard = new Intent();
            goBackToDashboard.putExtra("gatewayAdded", addedGatewayID);
            setResult(RESULT_OK, goBackToDashboard);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
            this.finish();
        }else{
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
            this.finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.add_manual_device);

        // Extras may be absent, in which case isScanningFlow keeps the false set by the
        // constructor.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            isScanningFlow = bundle.getBoolean("ScanningFlow");
        }

        titleBar.setTitle(R.string.device_discovery_add_manual_device_title)
                .setBackgroundRes(R.color.lightBlack);

        BrownieTextView textView = (BrownieTextView) findViewById(R.id.scan_all_new_devices);
        // Outside the scanning flow the close icon goes through onBackPressed and so returns
        // RESULT_OK; the scanning-flow back icon finishes without setting a result.
        if(!isScanningFlow){
            titleBar.setLeftResource(R.drawable.close_icon, new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    onBackPressed();
                }
            });
        }else{
            titleBar.setLeftResource(R.drawable.back_icon, new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                    AddManualDeviceActivity.this.finish();
                }
            });
        }


        discoveryHelperClass = new DiscoveryHelperClass();

        BrownieButton button = (BrownieButton) findViewById(R.id.add_manual_device_finish);
        progress = (ProgressBar) findViewById(R.id.brownie_progress);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the scanning flow the finish button opens the dashboard as a new activity;
                // otherwise it returns RESULT_OK to whoever started this screen.
                if(isScanningFlow) {
                    Intent loadDahboard = DashBoardActivity.getStartIntent(getApplicationContext(), true);
                    startActivity(loadDahboard);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                    AddManualDeviceActivity.this.finish();
                }
                else {
                    Intent goBackToDashboard = new Intent();
                    setResult(RESULT_OK, goBackToDashboard);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                    AddManualDeviceActivity.this.finish();
                }
            }

        });
        // The list and adapter must exist before onResume, which fills the list and attaches the
        // adapter.
        deviceList = new ArrayList<DeviceList>();

        deviceListView = (ListView) findViewById(R.id.add_manual_device_list_view);
        manualDeviceAdapter = new ManualDeviceAdapter();
        progress.setVisibility(View.VISIBLE);

        applicationManager = ApplicationManager.getInstance();
        configManager = applicationManager.getConfigManager();
        discoveryManager = applicationManager.getDiscoveryManager();

        // Reset before handleGateAdditions so an intent arriving with the creation is judged
        // against a clean state.
        addedGatewayID = "";
        addGatewayState = 0;

        Intent addGateIntent = getIntent();
        if (addGateIntent != null) {
            handleGateAdditions(addGateIntent);
        }

        // The scan-all option goes through the same Wi-Fi checks as a tapped local gateway, but
        // with an empty plugin, which leads to discovery with no specific plugin.
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateToNext("");
            }
        });
        brownieProgress = new BrownieProgress(this);
        networkMonitor = NetworkMonitor.getInstance(getApplicationContext());

        onDialogViewCreated();

    }

    private BrownieDialog brownieDialog;
    /**
     * The dialog's callback dismisses it for any action id, so each button only closes it.
     */
    private void onDialogViewCreated(){

        brownieDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int id) {
                brownieDialog.dismiss();
            }
        });

    }

    /**
     * Clearing first keeps rows from piling up on every resume; the cloud list is fetched only
     * when the discovery manager has none, with the timeout posted before the request.
     */
    @Override
    protected void onResume() {
        deviceList.clear();
        initSupportedGateway();
        if ((discoveryManager.getSupportedGateWay() == null)
                || (discoveryManager.getSupportedGateWay() != null && discoveryManager.getSupportedGateWay().size() == 0)) {
            addManualDeviceHandler.postDelayed(getCloudGatewayRunnable, AppConstant.GET_CLOUD_GATEWAY_TIMEOUT);
            configManager.discoverCloudGateways();
        } else if (discoveryManager.getSupportedGateWay().size() > 0) {
            initCloudGateway(discoveryManager.getSupportedGateWay());
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        if(isScanningFlow && !TextUtils.isEmpty(addedGatewayID)){
            Intent goBackToDashboard = new Intent();
            goBackToDashboard.putExtra("gatewayAdded", addedGatewayID);
            setResult(RESULT_OK, goBackToDashboard);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
            finish();
        }else{
            setResult(RESULT_OK, new Intent());
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            finish();
        }
    }

    /**
     * A relaunch with an intent carrying a "host" extra reports the add result to an
     * already-running instance.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleGateAdditions(intent);
    }

    /**
     * Reads the bundled supported-gateway list and keeps only plugins not yet added; unlike
     * initCloudGateway it does not check for multi-instance support.
     */
    private void initSupportedGateway() {
        List<DiscoveredGateWay> mDiscoveryGateWay = discoveryHelperClass.parseDiscoverGateway(Utils.readSupportedGateway(this));
        for (int i = 0; (mDiscoveryGateWay != null) && i < mDiscoveryGateWay.size(); i++) {
            DeviceList mDevice = new DeviceList(mDiscoveryGateWay.get(i));

            if (!discoveryHelperClass.isGatewayAlreadyAdded(mDiscoveryGateWay.get(i).getPlugin())) {
                deviceList.add(mDevice);
            }

        }

        // The adapter and click listener are set again on each resume, which also refreshes the
        // list view after deviceList was cleared.
        deviceListView.setAdapter(manualDeviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long index) {
                // Local gateways stay on the device setup path; cloud ones show the progress
                // dialog and post the pairing timeout before sending the request, so a reply
                // cannot arrive before its timeout exists.
                if (deviceList.get(pos).discoveredGateWay.isLocalGateway()) {
                    navigateToNext(deviceList.get(pos).discoveredGateWay.getPlugin());
                } else {
                    brownieProgress.show();
                    addManualDeviceHandler.postDelayed(getCloudGatewayUrlRunnable, AppConstant.GET_HTTP_PAIR_GATEWAY_URL_TIMEOUT);
                    configManager.pairCloudGateway(deviceList.get(pos).discoveredGateWay.getPlugin());
                }
                Session.setCurrentActivity(AddManualDeviceActivity.class);
            }
        });
    }

    /**
     * The "host" extra selects the outcome: "gateWayAddError" closes the screen as a failure,
     * "gateWayAddComplete" marks success and tries to finish, and any other value is ignored.
     */
    private void handleGateAdditions(Intent addGateIntent) {
        if (null != addGateIntent) {
            String host = addGateIntent.getStringExtra("host");
            if ("gateWayAddError".equals(host)) {
                isGateWayAdditionSuccess = false;
                BrownieToast.showDebugToast(this, "Error in adding the devices", Toast.LENGTH_LONG);
                loadDiscoverySuccessAndErrorActivity(false);
            } else if ("gateWayAddComplete".equals(host)) {
                isGateWayAdditionSuccess = true;
                returnResult();
            }
        }
    }

    /**
     * The "fritzbox" plugin skips DeviceDiscoveryActivity and checks for a session instead; other
     * plugins open discovery, with a scanning-flow variant that carries isScanningFlow.
     */
    private void navigateToDeviceDiscoverActivity(String plugin) {
        Intent nextActivity = null;
        if("fritzbox".equals(plugin)) {
            getFritzSessionInfo();
        } else {
            if (plugin != null) {

                nextActivity = DeviceDiscoveryActivity
                        .getStartIntentForPlugin(getApplicationContext(), plugin);
            } else {
                nextActivity = null;
            }
            if (isScanningFlow) {
                startActivity(DeviceDiscoveryActivity.getStartIntentForScanningFlow(getApplicationContext(), isScanningFlow, plugin));
                this.finish();
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }else {
                startActivity(nextActivity);
                this.finish();
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }
        }
    }

        /**
         * The check-Wi-Fi screen appears only once: on the first call with no "check_wifi"
         * preference, exactly one button and no gateways, the preference is written so later calls
         * fall through to the Wi-Fi and discovery steps.
         */
        private void navigateToNext(String plugin){

            AppPreference appPreference = ApplicationManager.getInstance().getAppPreference();

            if (!appPreference.hasPreference("check_wifi") && configManager.getAllButtons().size() == 1  &&(configManager.getAppDataModerator().getGateways() == null
                    || (configManager.getAppDataModerator().getGateways() != null && configManager.getAppDataModerator().getGateways().size() == 0))) {

                appPreference.setPreference("check_wifi", "y");
                showCheckWifi(plugin);

            } else if (!networkMonitor.isWifiEnable()) {
                UiUtils.showEnableWiFiDialog(this);
            } else {
                navigateToDeviceDiscoverActivity(plugin);
            }
        }

    /**
     * Opens the Wi-Fi check for the same plugin and closes this screen, so the flow continues from
     * there.
     */
    private void showCheckWifi(String plugin){

        Intent checkWifi = CheckDeviceWifi
                .getStartIntentForPlugin(getApplicationContext(), BrownieTheme.getTheme(-1), plugin);
        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
        startActivity(checkWifi);
        this.finish();
    }

    /**
     * Request codes 9 and 14 come from troubleshooting screens; a code-14 reply with
     * troubleshootaction 2 retries the session lookup, and a successful login reply ends this
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == RESULT_OK) {
            data.getIntExtra("troubleshootaction", 0);
        } else if (requestCode == DISCOVER_FRITZBOX && resultCode == RESULT_OK) {
            AddManualDeviceActivity.this.onBackPressed();
        }
        else if (requestCode == 14 && data != null && data.getIntExtra("troubleshootaction", 0) == 2) {
            getFritzSessionInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending cloud-list and pairing timeouts so they cannot fire after the
        // activity is destroyed.
        addManualDeviceHandler.removeCallbacks(getCloudGatewayRunnable);
        addManualDeviceHandler.removeCallbacks(getCloudGatewayUrlRunnable);
    }

    /**
     * Guarded so the dialog is dismissed only when shown, since several event branches call this
     * whether or not it was opened.
     */
    private void hideProgressBar() {
        if (brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }

    /**
     * Reads deviceList directly, so notifyDataSetChanged must follow any change to it, as
     * initCloudGateway does.
     */
    private class ManualDeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public Object getItem(final int position) {
            return deviceList == null ? null : deviceList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ManualDeviceHolder viewHolder;
            final DeviceList deviceList1 = deviceList.get(position);
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.add_device_item, null);
                viewHolder = new ManualDeviceHolder();
                viewHolder.deviceName = (BrownieTextView) convertView.findViewById(R.id.device_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ManualDeviceHolder) convertView.getTag();
            }

            viewHolder.deviceName.setText(deviceList1.discoveredGateWay.getName());
            // Local gateways replace the list name with the name from AppUtils for their plugin.
            if (deviceList1.discoveredGateWay.isLocalGateway()) {
                viewHolder.deviceName.setText(AppUtils.getLocalGatewayName(deviceList1.discoveredGateWay.getPlugin()));
            }


            return convertView;
        }
    }

    /**
     * Looks up the session first; with a session id other than the one checked below it shows the
     * progress dialog and hands that id to GetFritzDevices, whose failure callbacks return to this
     * activity.
     */
    private void getFritzSessionInfo() {
        try {
            FritzBoxUtil.SessionInfo sessionInfo = new FritzBoxUtil().getFritzSessionInfo();
            if(sessionInfo != null) {
                if("0000000000000000".equals(sessionInfo.sessionId)) {
                    // no valid session yet, the user has to log in first

                    startActivityForResult(FritzBoxLoginActivity.getStartIntent(
                            getApplicationContext(), sessionInfo.challenge, null), DISCOVER_FRITZBOX);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                } else {
                    brownieProgress.show();
                    new GetFritzDevices(this).execute(sessionInfo.sessionId);
                }
            } else {
                startActivityForResult(FritzBoxNotFoundError.getStartIntent(
                        getApplicationContext(), false), 14);
                Toast.makeText(this, "Unable to retrieve session info from Fritz!Box.", Toast.LENGTH_LONG).show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            // An unknown host only shows a toast; any other execution failure opens the error
            // screen, which can lead to a retry.
            if (e.getCause() instanceof UnknownHostException) {
                Toast.makeText(this, "Unable to discover Fritz!Box", Toast.LENGTH_LONG).show();
            } else {
                startActivityForResult(FritzBoxNotFoundError.getStartIntent(
                        getApplicationContext(), false), 14);
            }
        }
    }
}
