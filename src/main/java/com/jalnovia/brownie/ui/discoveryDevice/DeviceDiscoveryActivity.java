/*
 * Runs a device discovery scan and shows the gateways it finds in a DeviceDiscoveryFragment, then
 * takes the user through whatever follow-up steps the results need before saving them. Scan
 * progress arrives as events in onEventReceived. HA_DISCOVERY_COMPLETE triggers refreshDevices,
 * which rebuilds mGateways from the stored discovery result and sets the hue, sonos, harmony and
 * hdoug flags. supportHunterAndPairHue then opens a choice screen, a pairing screen, or saves, and
 * those screens report back through onActivityResult. Timeouts are Runnables on one Handler that
 * fire the same error events a real failure would. A cloud gateway addition finishes only after
 * both an event and an onNewIntent callback have arrived.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.DeviceDiscoveryResult;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.Ingredient;
import com.jalnovia.brownie.data.model.Scene;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.discoveryDevice.fragment.DeviceDiscoveryFragment;
import com.jalnovia.brownie.ui.discoveryDevice.troubleshooting.ManualDeviceDiscoverError;
import com.jalnovia.brownie.util.AppUtils;
import com.jalnovia.harmony.discovery.exception.DiscoveryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logi.BrownieProgress;
import logi.BrownieToast;

import org.apache.commons.jxpath.JXPathContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses titleBar, discoveryManager, configManager, discoveryHelperClass and applicationManager
 * without declaring them, so they come from DeviceDiscoveryBaseActivity.
 */
public class DeviceDiscoveryActivity extends DeviceDiscoveryBaseActivity {



    /**
     * Request code for AddManualDeviceActivity; onActivityResult matches it to add the gateway the
     * user entered.
     */
    public static final int ADD_DEVICE_MANUAL = 1001;
    static private final String TAG = "DeviceDiscoveryActivity";
    /**
     * Gateways listed for this session. refreshDevices clears and refills this list. Manual, hue,
     * hdoug and cloud additions append to it through deviceDiscovered. It is sorted by name before
     * every hand-off to the fragment.
     */
    private ArrayList<Gateway> mGateways = new ArrayList<>();
    /**
     * Set by stopDeviceScan so that onScanComplete does not open the failure screen after the user
     * has stopped the scan.
     */
    private boolean isStopScanPress = false;
    /**
     * Read from the "ScanningFlow" extra; together with plugin it decides whether leaving returns
     * to the caller or opens the dashboard.
     */
    private boolean isScanningFlow = false;
    private DeviceDiscoveryFragment discoversDeviceFragment;
    /**
     * Plugin id from the "Plugin" extra. When null or empty, every plugin's results are listed;
     * otherwise only gateways whose plugin equals it, ignoring case.
     */
    public String plugin;
    private IScanningDevice iScanningDevice;
    private HashMap<String, Gateway> fullIngredients;
    /**
     * Rebuilt as a fresh one-entry map each time a gateway is added manually or through the cloud
     * flow, mapping the added id to its stored gateway.
     */
    private HashMap<String, Gateway> manualAddGateway;
    /**
     * Stops onScanComplete from opening the failure screen twice for one scan; cleared again when
     * the user chooses to rescan.
     */
    boolean isDeviceFailure = false;
    /**
     * Counts failure screens shown. It is passed to the troubleshooting screen and decides in
     * onActivityResult whether a retry is still offered.
     */
    private int deviceDiscoveryRetryCount;
    private LinearLayout toolTipContainer;
    private RelativeLayout discovertParentLayout;
    /**
     * Created on the thread that builds the activity, so every posted timeout runs on that thread;
     * onDestroy clears all of them.
     */
    private Handler DeviceDiscoveryHandler = new Handler();
    /**
     * When true, refreshDevices ends by calling onScanComplete. Several paths set it before
     * refreshing, and onNewIntent resets it for a new scan.
     */
    private boolean isScannedComplete;
    /**
     * Save timeout. If no SAVED_DISCOVERED_DEVICES event arrives in time, it sends that event with
     * EVENT_ERROR, so the same branch of onEventReceived runs and shows the unreachable dialog.
     */
    private Runnable saveDiscoveryDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            ApplicationManager.getInstance().getConfigManager().sendEvent(EventManager.SAVED_DISCOVERED_DEVICES, EventManager.EVENT_ERROR);
        }
    };
    /**
     * Set once refreshDevices has seen more than one "hdoug" gateway. While it is true, the list
     * is not shown and the user must first pick one gateway.
     */
    private boolean isMultiHunterDouglasFound;
    private BrownieDialog brownieDialog;
    private BrownieProgress brownieProgress;
    private View discoveryParentLayout;


    /**
     * Always writes the "Plugin" extra, even when plugin is null; "ScanningFlow" is then absent
     * and reads as false in onCreate.
     */
    public static Intent getStartIntentForPlugin(Context context, String plugin) {
        Intent intent = new Intent(context, DeviceDiscoveryActivity.class);
        intent.putExtra("Plugin", plugin);
        return intent;
    }


    /**
     * Writes the plugin only when it is non-empty, so an empty plugin here means scan every
     * plugin.
     */
    public static Intent getStartIntentForScanningFlow(Context context, boolean scanningFlow, String plugin) {
        Intent intent = new Intent(context, DeviceDiscoveryActivity.class);
        intent.putExtra("ScanningFlow", scanningFlow);
        if (!TextUtils.isEmpty(plugin)) {
            intent.putExtra("Plugin", plugin);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_discovery);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // When the activity is recreated with fragments already restored, the scan is stopped and
        // the activity closes instead of rebuilding. Returning here keeps a second fragment from
        // being added on top of the restored one.
        if (savedInstanceState != null && fragments != null && fragments.size() > 0) {
            stopDeviceScan();
            finish();
            return;
        }

        // This runs only when the activity is not being torn down above.
        titleBar.setTitle(R.string.device_discovery_title_scanning).setBackgroundRes(R.color.lightBlack);
        brownieProgress = new BrownieProgress(this);
        // Missing extras leave plugin null and isScanningFlow false.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            plugin = b.getString("Plugin");
            isScanningFlow = b.getBoolean("ScanningFlow");
        }
        fullIngredients = AppDataModerator.getInstance().getGateways();
        discoversDeviceFragment = new DeviceDiscoveryFragment();
        // The fragment gets the same plugin and flow flag through its arguments, so both sides
        // filter the same way.
        Bundle bundle = new Bundle();
        bundle.putString("Plugin", plugin);
        bundle.putBoolean("ScanningFlow", isScanningFlow);
        discoversDeviceFragment.setArguments(bundle);
        discoveryParentLayout = findViewById(R.id.device_discovery_fragment);
        // commit is asynchronous; the fragment is attached later, which is why onScanComplete
        // checks whether it is actually present and visible.
        getSupportFragmentManager().beginTransaction().add(R.id.device_discovery_fragment, discoversDeviceFragment, null).commit();
        // The fragment receives every sorted gateway list through this interface.
        iScanningDevice = discoversDeviceFragment;
        // A recreated state with no restored fragments reaches this point but does not start a new
        // scan.
        if (savedInstanceState == null) {
            startDeviceScan();
        }
        discovertParentLayout = (RelativeLayout) findViewById(R.id.device_discovery_parent_layout);
        toolTipContainer = (LinearLayout) findViewById(R.id.tooltip);
        // Builds the single confirmation dialog that showConformDialog reuses for each harmony hub
        // prompt.
        onDialogViewCreated();


    }


    public void onDialogViewCreated() {
        brownieDialog = new BrownieDialog(DeviceDiscoveryActivity.this, new IDialogCallBack() {
            @Override
            public void triggerAction(int buttonId) {
                // Button 0 ends the flow with whatever has been found. Button 1 starts cloud
                // pairing of the "harmony" gateway.
                if (buttonId == 0) {
                    isScannedComplete=true;
                    onScanComplete();
                } else if (buttonId == 1) {
                    // The timeout is posted before the request. If no HTTP_PAIR_GATEWAY event
                    // arrives in time, getCloudGatewayUrlRunnable sends one with EVENT_ERROR, and
                    // that branch removes this callback when a real event comes first.
                    DeviceDiscoveryHandler.postDelayed(getCloudGatewayUrlRunnable, AppConstant.GET_HTTP_PAIR_GATEWAY_URL_TIMEOUT);
                    configManager.pairCloudGateway("harmony");
                    Session.setCurrentActivity(DeviceDiscoveryActivity.class);
                }
                // The dialog closes after any button id, including ids other than 0 and 1.
                brownieDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending timeout and tooltip hide, so none runs against a destroyed activity.
        DeviceDiscoveryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startDeviceScan() {
        titleBar.setTitle(R.string.device_discovery_title_scanning);
        // Builds the list passed as the first argument of startScan. With no plugin it holds seven
        // plugin ids; with a plugin it holds just that id.
        ArrayList<String> ignoredPluginIds;
        if (TextUtils.isEmpty(plugin)) {
            ignoredPluginIds = new ArrayList<>(4);
            ignoredPluginIds.add("hue");
            ignoredPluginIds.add("lifx");
            ignoredPluginIds.add("sonos");
            ignoredPluginIds.add("wemo");
            ignoredPluginIds.add("harmony");
            ignoredPluginIds.add("lightify");
            ignoredPluginIds.add("hdoug");
        } else {
            ignoredPluginIds = new ArrayList<>(1);
            ignoredPluginIds.add(plugin);
        }

        // The list returned by ignoreGatewayForDeviceScan replaces the one built above, so it may
        // add or remove ids.
        ignoredPluginIds = UIAdapter.getInstance().ignoreGatewayForDeviceScan(ignoredPluginIds);
        // The application context must be a Session instance, or this cast throws
        // ClassCastException.
        discoveryManager.startScan(ignoredPluginIds, ((Session) getApplicationContext()));
    }

    @Override
    public void navigateToAddDiscoveryDeviceScreen() {
        // A screen opened for a single plugin outside the scanning flow goes back to its caller.
        // Every other case opens the dashboard, passing true, and closes this screen.
        if (plugin != null && !isScanningFlow) {
            // This calls super.onBackPressed because this class's onBackPressed calls this method;
            // calling it here would loop forever.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        } else {
            startActivity(DashBoardActivity.getStartIntent(getApplicationContext(), true));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }
    }


    /**
     * Resolves the string resource and shows it in the progress overlay; onEventReceived dismisses
     * the overlay on every event.
     */
    private void showBrownieProgress(int id) {

        String text = getString(id);
        brownieProgress.showText(text);
    }

    @Override
    public void stopDeviceScan() {
        discoveryManager.stopScan();
        // The flag is set even if no scan was running; it only affects onScanComplete's failure
        // check.
        isStopScanPress = true;

    }

    @Override
    public void navigateToManualAddDevice() {
        // Result comes back under ADD_DEVICE_MANUAL; the true flag is passed to
        // AddManualDeviceActivity as shown.
        startActivityForResult(AddManualDeviceActivity.getStartIntent(getApplicationContext(), true), ADD_DEVICE_MANUAL);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public void onBackPressed() {

        // Each back press, including those triggered by a discovery error or the troubleshooting
        // screen, stops the scan before navigating away.
        stopDeviceScan();
        navigateToAddDiscoveryDeviceScreen();
    }

    /**
     * Rebuilds mGateways from the stored discovery result and works out what comes next. It
     * filters by plugin, skips plugin types already added, and counts hubs. It sets
     * isHueDiscovered, hueAlreadyPaired and isNewSonosFound, which onEventReceived and
     * supportHunterAndPairHue read right after. It may show the harmony dialog, hand a sorted list
     * to the fragment, or finish the scan.
     */
    private void refreshDevices() {
        DeviceDiscoveryResult deviceDiscoveryResult = configManager.getAppDataModerator().getDeviceDiscoveryResult();
        mGateways.clear();
        LAP.log(TAG, "refreshDevices", "discoveryresult: " + deviceDiscoveryResult);
        if (deviceDiscoveryResult != null) {
            HashMap<String, Gateway> gateways = deviceDiscoveryResult.getGateways();
            if (gateways != null) {
                Map.Entry<String, Gateway> pair;
                for (Map.Entry<String, Gateway> stringGatewayEntry : gateways.entrySet()) {
                    pair = stringGatewayEntry;
                    // For example, plugin "Hue" keeps a gateway whose plugin is "hue", because the
                    // comparison ignores case; an empty plugin keeps every gateway.
                    if (TextUtils.isEmpty(plugin) || (!TextUtils.isEmpty(plugin) && plugin.equalsIgnoreCase(pair.getValue().getPlugin()))) {
                        LAP.log(TAG, "refreshDevices", "plugin");
                        // The check is by plugin id, not gateway id, so every gateway of a plugin
                        // type that is already added is skipped.
                        if (!discoveryHelperClass.isGatewayAlreadyAdded(pair.getValue().getPlugin())) {
                            deviceDiscovered(pair.getValue());
                            // The harmony counters rise even when deviceDiscovered skips the
                            // gateway for having no scenes. The hub can therefore trigger the
                            // dialog while mGateways stays empty.
                            if ("harmony".equalsIgnoreCase(pair.getValue().getPlugin())) {
                                harmonyHubFound = true;
                                harmonyHub++;
                            } else if ("hdoug".equalsIgnoreCase(pair.getValue().getPlugin())) {
                                // First "hdoug" gateway, with key A: the count becomes 1 and A is
                                // stored as the support gateway. Second gateway, with key B: B is
                                // stored, then the count reaches 2, so the id is cleared to null
                                // and the multi flag is set. The user's choice later arrives under
                                // request code 13.
                                hunterDouglasFound++;
                                configManager.getAppDataModerator().setSupportGatewayIdForHunter(pair.getKey());
                                if (hunterDouglasFound > 1) {
                                    isMultiHunterDouglasFound = true;
                                    configManager.getAppDataModerator().setSupportGatewayIdForHunter(null);
                                }
                            }
                        } else {
                            // A hue gateway of an already added type makes the block below leave
                            // isHueDiscovered unchanged.
                            if (!TextUtils.isEmpty(pair.getValue().getPlugin()) && pair.getValue().getPlugin().equalsIgnoreCase("hue")) {
                                LAP.log(TAG, "refreshDevices", "Else Block hueAlreadyAdded");
                                hueAlreadyAdded = true;
                            }
                        }
                    }
                }
            }
            // Queries the discovery result object with JXPath, using a variable for the plugin id.
            // A missing path may yield null or throw; both outcomes end as "not discovered".
            JXPathContext discoveryContext = JXPathContext.newContext(deviceDiscoveryResult);
            discoveryContext.getVariables().declareVariable("huePlugin", "hue");
            Object match = null;
            try {
                match = discoveryContext.getValue("data/*/.[plugin=$huePlugin]");
                // The flag is only recomputed when hue is not already added and the scan covers
                // hue; otherwise it keeps its previous value.
                if (!hueAlreadyAdded && (plugin == null || TextUtils.isEmpty(plugin) || (!TextUtils.isEmpty(plugin) && plugin.equalsIgnoreCase("hue")))) {
                    if (match == null) {
                        isHueDiscovered = false;//hue device
                    } else {
                        isHueDiscovered = true;
                    }
                }

            } catch (Exception ex) {
                isHueDiscovered = false;//hue device
            }
            LAP.log(TAG, "refreshDevices", "isHueDiscovered: " + isHueDiscovered);
            if (isHueDiscovered) {
                try {
                    // A data entry named "token" under the hue gateway counts as proof that it is
                    // already paired; no token or a failed query means pairing is still needed.
                    match = discoveryContext.getValue("data/*/.[plugin=$huePlugin]/data[@name='token']");
                    LAP.log(TAG, "refreshDevices", "token: " + match);
                    if (match == null) {
                        hueAlreadyPaired = false;//hue not paired
                    } else {
                        hueAlreadyPaired = true;//if hue already paired
                    }
                } catch (Exception e) {
                    hueAlreadyPaired = false;
                }
            } else if (mGateways.size() == 0 && harmonyHubFound) {
                harmonyHubFound = false;
                showConformDialog(getString(R.string.harmony_hub_header), getHarmonyHubFoundText());
                return;
            }

            if (mGateways != null && mGateways.size() > 0) {
                try {
                    discoveryContext.getVariables().declareVariable("sonosPlugin", "sonos");
                    // Any gateway in the result whose plugin is "sonos" sets isNewSonosFound.
                    // onEventReceived checks it right after this method to decide whether to fetch
                    // favorites first.
                    match = discoveryContext.getValue("gateways/*/.[plugin=$sonosPlugin]");
                    if (match != null) {
                        isNewSonosFound = true;
                    } else {
                        isNewSonosFound = false;
                    }


                } catch (Exception e) {
                    LAP.exception(TAG, "refreshDevices", e);
                    isNewSonosFound = false;
                }
                // With several "hdoug" gateways the list is not pushed yet;
                // showHunterDouglasListActivity strips them and the chosen one is added back
                // later.
                if (isMultiHunterDouglasFound) {
                    return;
                }
                try {
                    Collections.sort(mGateways, new GatewayListCompare());
                    iScanningDevice.onNotifyChanged(mGateways);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            } else {
                // Nothing to list: the scan counts as complete unless hue was found, because hue
                // pairing still has to run.
                if (!isHueDiscovered)
                    isScannedComplete=true;
            }
        }
        // Also true when the caller set the flag before refreshing, as the timeout branch does.
        if(isScannedComplete)
        onScanComplete();
    }

    /**
     * A "harmony" gateway, matched exactly and case-sensitively here, is dropped when it has no
     * scenes. Any other gateway is listed only if its ingredients map is non-null.
     */
    private void deviceDiscovered(Gateway gateway) {

        HashMap<String, Ingredient> ingredients = gateway.getIngredients();
        LAP.log(TAG, "deviceDiscovered", "Gateway Ingredient = %s", ingredients);
        if ("harmony".equals(gateway.getPlugin()) && gateway.getScenes() == null) {
            return;
        } else if (ingredients != null) {
            mGateways.add(gateway);
        }
    }

    @Override
    public void onEventReceived(short event, short eventStatus, Request request, final Response response, Exception baseException) {

        LAP.log(TAG, "OnEventReceived", "Event=" + event, "Event Status" + eventStatus);
        super.onEventReceived(event, eventStatus, request, response, baseException);
        brownieProgress.dismiss();
        // In-progress discovery events need no action here.
        if (event == EventManager.HA_DEVICE_DISCOVERED && eventStatus == EventManager.EVENT_IN_PROGRESS) {


        } else if (event == EventManager.GET_SONOS_FAVORITE && eventStatus == EventManager.EVENT_COMPLETED) {
            LAP.log(TAG, "On Get Sonos Favorites Success", "Response=" + response.toString());
            brownieProgress.dismiss();
            try {
                // The response extra is cast unchecked to a scene map, the names are truncated,
                // and the scenes are attached to the first "sonos" gateway in the result. Any
                // failure, such as no sonos gateway giving null, is logged and the flow still
                // continues.
                HashMap<String, Scene> sonosScenes = (HashMap<String, Scene>) response.getExtra();
                subStringSonosFavouritesName(sonosScenes);
                JXPathContext sonosContext = JXPathContext.newContext(configManager.getAppDataModerator().getDeviceDiscoveryResult());
                sonosContext.getVariables().declareVariable("plugin", "sonos");
                Gateway sonosGateway = (Gateway) sonosContext.getValue("gateways/*/.[plugin=$plugin]");
                sonosGateway.setScenes(sonosScenes);
            } catch (Exception xpEx) {
                LAP.log(TAG, "onEventReceived", "JXPathContext = %s", xpEx.getMessage());
            }
            // The success and error branches both continue to the same next step, so missing
            // favorites never stop the flow.
            supportHunterAndPairHue();


        } else if (event == EventManager.GET_SONOS_FAVORITE && eventStatus == EventManager.EVENT_ERROR) {//Only for Sonos
            LAP.error(TAG, "onEventReceived", "E0014", "Sonos favorite retrival failed!!!");
            LAP.log(TAG, "Sonos favorite retrival failed!!!", "eventStatus=Error");
            brownieProgress.dismiss();
            supportHunterAndPairHue();

        } else if (event == EventManager.HA_DISCOVERY_COMPLETE && eventStatus == EventManager.EVENT_COMPLETED) {

            // Must run first, because it sets isNewSonosFound, which is read on the next line.
            refreshDevices();

            if (isNewSonosFound) {
                try {
                    // On success this branch does not call supportHunterAndPairHue; the
                    // GET_SONOS_FAVORITE branches above do. Failures inside retrieveSonosFavorite
                    // continue directly.
                    retrieveSonosFavorite();
                } catch (Exception e) {
                    LAP.exception(TAG, "onEventReceived", e);
                    brownieProgress.dismiss();
                    supportHunterAndPairHue();
                }
            } else {
                supportHunterAndPairHue();
            }
        } else if (event == EventManager.SAVED_DISCOVERED_DEVICES) {
            // Runs for both a real save result and the one sent by the timeout itself.
            DeviceDiscoveryHandler.removeCallbacks(saveDiscoveryDeviceRunnable);
            if (eventStatus == EventManager.EVENT_COMPLETED) {
                LAP.log(TAG, "Discovered Data Saved", "eventStatus=" + eventStatus);
                BrownieToast.showDebugToast(DeviceDiscoveryActivity.this, "Discovered Data Saved", 0);
            } else if (eventStatus == EventManager.EVENT_ERROR) {
                showLogiServerNotReachableDialog();
            }

            brownieProgress.dismiss();
            // A harmony hub seen during refresh turns into the pairing prompt instead of finishing
            // the scan here.
            if (harmonyHubFound) {
                harmonyHubFound = false;
                showConformDialog(getString(R.string.harmony_hub_header), getHarmonyHubFoundText());
            } else {
                isScannedComplete=true;
                onScanComplete();
            }
        } else if (event == EventManager.HA_DISCOVERY_COMPLETE && eventStatus == EventManager.EVENT_ERROR) {
            LAP.log(TAG, "No Devices Found", "eventStatus=" + eventStatus);
            BrownieToast.showDebugToast(DeviceDiscoveryActivity.this, "No Devices Found", 0);
            // onBackPressed stops the scan and leaves the screen.
            onBackPressed();
        } else if (event == EventManager.HA_DISCOVERY_COMPLETE && eventStatus == EventManager.EVENT_TIMEOUT) {
            BrownieToast.showDebugToast(DeviceDiscoveryActivity.this, "No Devices Found", 0);
            // A timeout is treated as completion. The flag is set first so refreshDevices ends in
            // onScanComplete; no favorites or save step runs on this path.
            isScannedComplete = true;
            refreshDevices();

        } else if (event == EventManager.HTTP_PAIR_GATEWAY) {
            DeviceDiscoveryHandler.removeCallbacks(getCloudGatewayUrlRunnable);
            if (eventStatus == EventManager.EVENT_COMPLETED) {

                // addGatewayState tracks the two-step cloud addition; returnResult only proceeds
                // once it holds FIRE_BASE_UPDATE_GATEWAY.
                addGatewayState = event;
                // If no update event arrives, addCloudGatewayRunnable just finishes the scan
                // without adding a gateway.
                DeviceDiscoveryHandler.postDelayed(addCloudGatewayRunnable, AppConstant.ADD_GATEWAY_TIMEOUT);
                ApplicationManager.getInstance().getConfigManager().subscribeChildForEvent(EventManager.FIRE_BASE_UPDATE_GATEWAY);
                try {
                    // The response body's "webPage" value, if non-empty, is opened with
                    // ACTION_VIEW. A missing key or body is caught and only printed.
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    String weblink = jsonObject.getString("webPage");
                    if (!TextUtils.isEmpty(weblink)) {
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(weblink)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else if (eventStatus == EventManager.EVENT_ERROR) {
                LAP.error(TAG, "onEventReceived", "E0016", "Http Pair Gateway Error");
                // On error the scan finishes with whatever is listed, then the unreachable dialog
                // is shown.
                isScannedComplete=true;
                updateGateways();
                onScanComplete();
                showLogiServerNotReachableDialog();
            }

        } else if (event == EventManager.FIRE_BASE_UPDATE_GATEWAY) {
            // The "data" field of the event extra is taken as the added gateway id. returnResult
            // is also called from handlingIntent, so whichever of the event and the
            // "gateWayAddComplete" intent arrives second performs the addition.
            DeviceDiscoveryHandler.removeCallbacks(addCloudGatewayRunnable);
            addGatewayState = event;
            try {
                JSONObject jsonObject = new JSONObject((String) response.getExtra());
                addedGatewayID = jsonObject.getString("data");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            returnResult();

        }
    }

    /**
     * Shortens, in place, every ingredient name longer than 64 characters in the stored discovery
     * result. For example, a 70-character name becomes its first 64; null names and gateways
     * without ingredients are left alone.
     */
    private void subStringIngridentName() {
        DeviceDiscoveryResult deviceDiscoveryResult = configManager.getAppDataModerator().getDeviceDiscoveryResult();
        if(deviceDiscoveryResult!=null && deviceDiscoveryResult.getGateways()!=null)
        {
            HashMap<String,Gateway> gateways=deviceDiscoveryResult.getGateways();
            for (Map.Entry<String, Gateway> gateway : gateways.entrySet()) {
                if(gateway.getValue()!=null&&gateway.getValue().getIngredients()!=null){
                    for (Map.Entry<String, Ingredient> scene : gateway.getValue().getIngredients().entrySet()) {
                        String ingredientName=scene.getValue().getName();
                        if(ingredientName!=null&&ingredientName.length()>64)
                            scene.getValue().setName(TextUtils.substring(ingredientName, 0, 64));
                    }
                }
            }
        }
    }

    /**
     * Does nothing when mGateways is empty, and then no SAVED_DISCOVERED_DEVICES event follows.
     * Otherwise the timeout is posted before the save starts, and the outcome arrives in
     * onEventReceived.
     */
    private void saveDiscoverDevices() {
        // Save Discover Devices
        if (mGateways.size() > 0) {
            showBrownieProgress(R.string.device_discovery_scanning);
            // The local configManager hides the inherited field for the rest of this method.
            applicationManager = ApplicationManager.getInstance();
            ConfigManager configManager = applicationManager.getConfigManager();
            DeviceDiscoveryHandler.postDelayed(saveDiscoveryDeviceRunnable, AppConstant.SAVE_DISCOVER_DEVICE_TIMEOUT);
            configManager.saveDiscoveredDevices();
        }
    }

    private void retrieveSonosFavorite() {
        // Fills either manager lazily if the base class has not set it.
        if (discoveryManager == null)
            discoveryManager = ApplicationManager.getInstance().getDiscoveryManager();

        if (configManager == null)
            configManager = ApplicationManager.getInstance().getConfigManager();

        String fav = null;
        try
        {
            fav = discoveryManager.retrieveSonosFavorite();
            LAP.log(TAG, "retrieveSonosFavorite", "Sonos favs from device: " + fav);
            // Failures in either call fall through to supportHunterAndPairHue so the flow goes on
            // without favorites.
            configManager.convertSonosFavorites(fav);
        }catch (DiscoveryException de) {
            LAP.log(TAG, "retrieveSonosFavorite", "Error code : " + de.getErrorCode());
            supportHunterAndPairHue();
        }catch(Exception err){
            err.printStackTrace();
            supportHunterAndPairHue();
        }
    }

    /**
     * Only ever incremented. A count above 1 switches getHarmonyHubFoundText to the plural body.
     */
    private int harmonyHub=0;
    private int hunterDouglasFound=0;

    /**
     * Truncates ingredient names, then picks exactly one next step in priority order. Several
     * "hdoug" gateways open the choice screen (request 13); otherwise unpaired hue opens pairing
     * (request 10); otherwise the list is saved. Both screens re-enter this flow from
     * onActivityResult.
     */
    private void supportHunterAndPairHue() {
        subStringIngridentName();
        if (isMultiHunterDouglasFound) {
            showHunterDouglasListActivity();
        } else if (isHueDiscovered && !hueAlreadyPaired) {
            startActivityForResult(new Intent(DeviceDiscoveryActivity.this, PairHueBridgeActivity.class), 10);
        } else if (!isMultiHunterDouglasFound) {
            saveDiscoverDevices();
        }
    }

    private void showHunterDouglasListActivity() {
        // Removes every "hdoug" gateway so that only the one chosen under request code 13 is added
        // back.
        Iterator<Gateway> iterator = mGateways.iterator();
        while (iterator.hasNext()) {
            if ("hdoug".equalsIgnoreCase(iterator.next().getPlugin())) {
                iterator.remove();
            }
        }
        startActivityForResult(new Intent(DeviceDiscoveryActivity.this, HunterDouglasListActivity.class), 13);

    }

    /**
     * Same 64-character truncation for scene names. A null map throws here, and the caller's catch
     * absorbs it.
     */
    private void subStringSonosFavouritesName(HashMap<String, Scene> scenes) {
        for (Map.Entry<String, Scene> scene : scenes.entrySet()) {
            String sceneName=scene.getValue().getName();
            if(sceneName!=null&&sceneName.length()>64){
                scene.getValue().setName(TextUtils.substring(sceneName, 0, 64));
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The request code picks the follow-up. 5 is the troubleshooting screen, 10 hue pairing,
        // 13 the "hdoug" choice, and ADD_DEVICE_MANUAL manual entry.
        LAP.log(TAG, "onActivityResult", "requestCode=%d; resultCode=%d", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_DEVICE_MANUAL) {
            LAP.log(TAG, "On Activity Result", "resultCode=Result Ok");
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("gatewayAdded")) {
                    manualAddGateway = new HashMap<>();
                    // The returned id is looked up in AppDataModerator's gateways, and that
                    // gateway is listed; the scan is then marked complete and the list refreshed.
                    String manualGateway = data.getStringExtra("gatewayAdded");
                    LAP.log(TAG, "onActivityResult", "manualGateway= %s", manualGateway);
                    AppDataModerator appDataModerator = AppDataModerator.getInstance();
                    LAP.log(TAG, "onActivityResult", "manualGateways= %s", appDataModerator.getGateways());

                    LAP.log(TAG, "onActivityResult", "manualGateway= %s", manualAddGateway);
                    manualAddGateway.put(manualGateway, appDataModerator.getGateways().get(manualGateway));
                    deviceDiscovered(appDataModerator.getGateways().get(manualGateway));
                    isScannedComplete=true;
                    updateGateways();
                    onScanComplete();
                }
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // Action defaults to 0. Action 3, or action 1 on the first failure, leaves the
                // screen. Action 2 after more than one failure also leaves. Action 2 on the first
                // failure clears the failure flag and rescans; for example, count 1 rescans, and
                // at count 2 it leaves. Other combinations do nothing.
                int action = data.getIntExtra("troubleshootaction", 0);
                if ((action == 1 && deviceDiscoveryRetryCount == 1) || action == 3) {
                    onBackPressed();
                } else if (action == 2 && deviceDiscoveryRetryCount > 1) {
                    onBackPressed();
                } else if (action == 2) {
                    isDeviceFailure = false;
                    startDeviceScan();
                }
            }
        } else if (requestCode == 10) { // Pair Hue with Brownie
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("gatewayAdded")) {
                    // The paired hue gateway comes from the discovery result, and hueAlreadyPaired
                    // blocks supportHunterAndPairHue from opening pairing again.
                    HashMap<String, Gateway> hashMap = configManager.getAppDataModerator().getDeviceDiscoveryResult().getGateways();
                    String manualGateway = data.getStringExtra("gatewayAdded");
                    LAP.log(TAG, "onActivityResult", "manualGateway= %s", manualGateway);

                    if (hashMap != null && hashMap.get(manualGateway) != null)
                        deviceDiscovered(hashMap.get(manualGateway));

                    hueAlreadyPaired = true;
                }

            } else if(resultCode==RESULT_CANCELED)
            {
                // If pairing is cancelled while a harmony hub was seen and nothing is listed, the
                // prompt replaces completion and the save is skipped.
                if(harmonyHubFound&&( mGateways!=null && mGateways.size() == 0)){
                    harmonyHubFound = false;
                    showConformDialog(getString(R.string.harmony_hub_header), getHarmonyHubFoundText());
                    return;

                }
            }
            // Every other outcome refreshes the list, finishes the scan and saves.
            updateGateways();
            isScannedComplete=true;
            onScanComplete();
            saveDiscoverDevices();
        } else if(requestCode == 13)
        {
            // Cleared first so that supportHunterAndPairHue below does not reopen the choice
            // screen.
            isMultiHunterDouglasFound = false;
            if (resultCode == RESULT_OK) {
                HashMap<String, Gateway> hashMap = configManager.getAppDataModerator().getDeviceDiscoveryResult().getGateways();
                String manualGateway = data.getStringExtra("gatewayAdded");
                LAP.log(TAG, "onActivityResult", "manualGateway= %s", manualGateway);
                if (hashMap != null && hashMap.get(manualGateway) != null)
                    deviceDiscovered(hashMap.get(manualGateway));
                // The chosen id replaces the null that refreshDevices stored once it saw several
                // "hdoug" gateways.
                configManager.getAppDataModerator().setSupportGatewayIdForHunter(manualGateway);
            }
            // Hue still unpaired: supportHunterAndPairHue now moves on to the pairing screen.
            if (isHueDiscovered && !hueAlreadyPaired) {
                supportHunterAndPairHue();
            } else {
                if(harmonyHubFound&&( mGateways!=null && mGateways.size() == 0)){
                    harmonyHubFound = false;
                    showConformDialog(getString(R.string.harmony_hub_header), getHarmonyHubFoundText());
                    return;
                }
                updateGateways();
                isScannedComplete=true;
                onScanComplete();
                saveDiscoverDevices();
            }
        }
    }

    private void updateGateways() {
        // An empty list leaves the fragment's current contents untouched.
        if(mGateways!=null && mGateways.size() > 0) {
            LAP.log(TAG, "deviceDiscovered", "Discover Gateway Size = %d", mGateways.size());
            LAP.log(TAG, "deviceDiscovered", "Discover Gateway = %s", mGateways);

            try {
                Collections.sort(mGateways, new GatewayListCompare());
                iScanningDevice.onNotifyChanged(mGateways);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set only by the "gateWayAddComplete" intent; it is one of returnResult's two conditions.
     */
    private boolean isGateWayAdditionSuccess;
    private boolean harmonyHubFound;
    private String addedGatewayID;
    /**
     * Starts at 0 and is set to the event id of each pairing step reached.
     */
    private short addGatewayState = 0;

    private void onScanComplete() {

        // A single-plugin scan that ends with nothing listed, no hue, not stopped and not already
        // failed opens the troubleshooting screen. In every other case the fragment is told the
        // scan finished, but only if it is the current fragment and visible.
        if ((!TextUtils.isEmpty(plugin) && !isStopScanPress && !isHueDiscovered && mGateways.size() == 0&&!isDeviceFailure)) {
            onDeviceFailure();

        } else if(getSupportFragmentManager().findFragmentById(R.id.device_discovery_fragment) instanceof DeviceDiscoveryFragment){
            DeviceDiscoveryFragment fragment = ((DeviceDiscoveryFragment) getSupportFragmentManager().findFragmentById(R.id.device_discovery_fragment));
            if(fragment!=null&&fragment.isVisible()) {
                fragment.onScanComplete();
            }
        }
    }

    private void onDeviceFailure() {

        // The flag is set before launching so a repeat completion cannot open a second
        // troubleshooting screen.
        isDeviceFailure = true;
        LAP.log(TAG, "OnDeviceDiscoveryFailure", AppUtils.getLocalGatewayName(plugin) + " Discovery Failure ");
        // The incremented count goes to the troubleshooting screen and is read back under request
        // code 5.
        deviceDiscoveryRetryCount += 1;
        startActivityForResult(ManualDeviceDiscoverError.getStartIntent(getApplicationContext(), AppUtils.getLocalGatewayName(plugin), deviceDiscoveryRetryCount), 5);

    }



    private void showConformDialog(String header, String text) {
        // Reuses the one dialog built in onCreate with "no" and "yes" actions; the button handling
        // lives in onDialogViewCreated.
        brownieDialog.setHeader(header).setBody(text).setLeftAction(R.string.no).setRightAction(R.string.yes);
        brownieDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent below reads the new extras.
        setIntent(intent);
        isScannedComplete=false;
        String host = intent != null ? intent.getStringExtra("host") : null;
        // An intent with a "host" extra is a gateway-addition callback. Any other intent restarts
        // discovery with the new extras, after the fragment is reset to an empty list.
        if(host!= null) {
            handlingIntent(intent);
        }
        else
        {


            Bundle b = getIntent().getExtras();
            if (b != null) {
                plugin = b.getString("Plugin");
                isScanningFlow = b.getBoolean("ScanningFlow");
            }
            discoversDeviceFragment.onStartScan();
            discoversDeviceFragment.onNotifyChanged(new ArrayList<Gateway>());
            startDeviceScan();
        }

    }



    private void handlingIntent(Intent intent) {
        if (intent != null) {
            String host = intent.getStringExtra("host");
           // "gateWayAddError" is accepted but changes nothing; only "gateWayAddComplete" marks
           // success and tries to finish the addition.
           if ("gateWayAddError".equals(host)) {

            } else if("gateWayAddComplete".equals(host)){
               isGateWayAdditionSuccess = true;
               returnResult();
            }
        }
    }

    private void returnResult() {
        // Both the update event and the success intent must have arrived. The id from the event is
        // looked up in AppDataModerator's gateways, listed, and the scan is finished.
        if (addGatewayState == EventManager.FIRE_BASE_UPDATE_GATEWAY && isGateWayAdditionSuccess) {
            manualAddGateway = new HashMap<>();
            LAP.log(TAG, "onActivityResult", "manualGateway= %s", addedGatewayID);
            AppDataModerator appDataModerator = AppDataModerator.getInstance();
            LAP.log(TAG, "onActivityResult", "manualGateways= %s", appDataModerator.getGateways());
            LAP.log(TAG, "onActivityResult", "manualGateway= %s", manualAddGateway);
            manualAddGateway.put(addedGatewayID, appDataModerator.getGateways().get(addedGatewayID));
            deviceDiscovered(appDataModerator.getGateways().get(addedGatewayID));
            isScannedComplete=true;
            updateGateways();
            onScanComplete();
        }

    }

    /**
     * Cloud addition timeout: the scan finishes with the current list and nothing is added.
     */
    private final Runnable addCloudGatewayRunnable = new Runnable() {
        @Override
        public void run() {
            isScannedComplete=true;
            onScanComplete();
        }
    };


    /**
     * Set by the token query in refreshDevices or by a successful pairing result; stops the
     * pairing screen from reopening.
     */
    private boolean hueAlreadyPaired;
    private boolean hueAlreadyAdded;
    /**
     * Recomputed in refreshDevices; it gates pairing and suppresses both the failure screen and
     * the empty-list completion.
     */
    private boolean isHueDiscovered;
    private boolean isNewSonosFound;
    private void showToast(){
        // Shows the tooltip for 5000 milliseconds; the pending hide is posted to the same handler,
        // which onDestroy clears.
        toolTipContainer.setVisibility(View.VISIBLE);
        DeviceDiscoveryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolTipContainer.setVisibility(View.GONE);
            }
        }, 5000);
    }




    /**
     * Pairing URL timeout: sends HTTP_PAIR_GATEWAY with EVENT_ERROR, so the error branch ends the
     * scan and shows the unreachable dialog.
     */
    private final Runnable getCloudGatewayUrlRunnable = new Runnable() {
        @Override
        public void run() {
            configManager.sendEvent(EventManager.HTTP_PAIR_GATEWAY, EventManager.EVENT_ERROR);
        }
    };



    /**
     * Implemented by DeviceDiscoveryFragment, which receives each sorted list to display.
     */
    public interface IScanningDevice {
        void onNotifyChanged(ArrayList<Gateway> gateways);
    }
    public class GatewayListCompare implements Comparator<Gateway>{
        @Override
        public int compare(Gateway lhs, Gateway rhs) {
            // Case-sensitive ordering by String.compareTo: "Zeta" sorts before "alpha" because
            // uppercase letters have lower code points. A gateway with a null name throws.
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    private String getHarmonyHubFoundText(){
        // More than one counted hub picks the plural body; 0 or 1 picks the singular one.
        int harmonyBodyId = harmonyHub > 1? R.string.harmony_hubs_body : R.string.harmony_hub_body;
       return  getString(harmonyBodyId);
    }
}
