package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.DeviceDiscoveryResult;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.deepDeviceControl.DDCHelper;
import com.jalnovia.brownie.ui.model.UIGateway;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.util.AppUtils;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;
import com.jalnovia.harmony.discovery.exception.DiscoveryException;
import com.jalnovia.notification.NotificationHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import logi.AnimatedListView;
import logi.BrownieButton;
import logi.BrownieTextView;
import logi.GatewayView;

import org.apache.commons.jxpath.JXPathContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity represents the list of gateways added in add or manage member and allow user to perform following actions 1. Expand / Collapse 2. Delete Gateway 3.
 * Delete Ingredient 4. Refresh Gateway
 */
public class MyDevicesActivity extends BrownieActivity
        implements AnimatedListView.IAnimatedListViewListener, GatewayView.IGatewayViewListener, SwipeRefreshLayout.OnRefreshListener, GetFritzDevices.IGetFritzBoxDeviceInterface {

    /**
     * used to log to lap file
     */
    private static final String TAG = "MyDevicesActivity";

    /**
     * Dismiss button of Notification Clue view on this Activity
     */
    private BrownieTextView gotIt;

    /**
     * Clue textView of Notification Clue view on this Activity
     */
    private BrownieTextView clueMsg;

    /**
     * RelativeLayout of Notification Clue view on this Activity
     */
    private RelativeLayout clue;

    /**
     * Stop Scan Button on Progress
     */
    private BrownieButton stopScan;

    /**
     * Progress Container on this Activity
     */
    private RelativeLayout progressContainer;

    /**
     * ProgressIndicator on this Activity
     */
    private ProgressBar progressIndicator;

    /**
     * Message shown under the progress indicator, taken from progressText.
     */
    private BrownieTextView progressMsg;

    /**
     * SwipeRefreshLayout created for Pull to Refresh functionality
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * A custom ListView containing list of gateways and their ingredients
     */
    private AnimatedListView<UIGateway> gatewayListView;

    /**
     * Add Devices Button on this Activity
     */
    private RelativeLayout addDevices;

    /**
     * Dialog used to confirm deletion of either a gateway or an ingredient
     */
    private BrownieDialog devicesDeleteDialog;
    /**
     * Layout shown when no gateway is listed
     */
    private RelativeLayout noDeviceFound;

    /**
     * <code>true</code> if activity started from Manage Recipe Screen
     */
    private boolean fromManageRecipe;

    /**
     * Alert Id of the Notification to be displayed
     */
    private String alertId;

    /**
     * Intent extra key set when the activity is started from the manage recipe screen
     */
    private static final String FROM_MANAGE_RECIPE = "fromManageRecipe";

    /**
     * Activity Code for delete operation confirmation it is used to identify whether user needs to delete gateway or Ingredient or Ingredient
     */
    private static final int CONFIRM_GATEWAY_DELETE = 1002;
    /**
     * Delete-confirmation code for a single ingredient or scene of a gateway.
     */
    private static final int CONFIRM_CHILD_DELETE = 1003;

    /**
     * current Gateway being edited
     */
    private UIGateway deletedGateway = null;

    /**
     * current Gateway Id of ingredient being edited
     */
    private String deletedChildId;

    /**
     * current Gateway Id of ingredient type being edited. (Because insteon has same id for scene and ingredient)s
     */
    private String deletedChildType;

    /**
     * current Gateway position being edited
     */
    private int deletedPosition;

    /**
     * List of all Gateways that needs to be listed
     */
    private ArrayList<UIGateway> gatewaysList;

    /**
     * List of all Gateways, whether removed or not for searching performed gateways
     */
    private ArrayList<UIGateway> gateways = new ArrayList<UIGateway>();

    /**
     * ListView adapter holding the actual data of the gateway list view
     */
    private GatewayAdapter gatewayAdapter;

    /**
     * <code>true</code> if animation is in progress. When true, user interaction with ListView should be disabled
     */
    private volatile boolean isAnimInProgress = false;

    /**
     * If refreshing HUB or LOCAL GATEWAY this represents the current Gateway for which the HTTP call is being made. When there is a single refresh operation in
     * progress, this contains the current Gateway for which refresh request was sent to server.
     */
    private UIGateway processingGateway = null;

    /**
     * HUE command that retrieves HUE scenes is separate from HUE BRIDGE
     * So, if HUE BRIDGE is re-pairing the HUE SCENES should also be re-paired (ON same time)
     */
    private UIGateway hueSceneGateway = null;

    /**
     * Handler object that will be used to do delay operations
     */
    private Handler MyDeviceHandler = new Handler();

    /**
     * A List of Gateway Ids that needs to be refreshed
     */
    private ArrayList<String> refreshGatewayIds = null;

    /**
     * List that is used to track the Gateways that were sent for refresh so as to identify when a response is received for a particular Gateway
     */
    private ArrayList<String> pendingGatewayIds = new ArrayList<String>();

    /**
     * The no of gateways that were requested for refresh and for which the app is waiting for a response
     */
    private int pendingRefreshCount = 0;

    /**
     * Handler object that will be used to do delay operations
     */
    private Handler handler;

    /**
     * Enum representing the discovery local gateways step Indicates step for retrieving sonos favorite or token for hue or save the changes
     */
    private enum LocalDiscoveryStep {
        /**
         * SKIP ends the local batch without saving. SAVE stores the discovery result.
         */
        SONOS_FAV, HUE_PAIR, SAVE, SKIP
    }

    /**
     * Step to run after the current asynchronous discovery step completes.
     */
    private LocalDiscoveryStep nextLocalDiscStep = LocalDiscoveryStep.SONOS_FAV;

    /**
     * indicates local discover is in progress, false once completed either successfully or by error
     */
    private boolean isLocalDiscoveryInProgress = false;

    /**
     * indicates FritzBox refresh with other gateways, false once completed either successfully or by error
     */
    private boolean isFritzBoxDiscoveryWithOther = false;

    /**
     * requires notify list change
     */
    private boolean requireListNotify;

    /**
     * <code>true</code> if single gateway is being updated
     */
    private boolean singleRefresh = false;

    /**
     * If single refresh operation, the index of the current gateway to be updated. So that the spinny is displayed for the specified index
     */
    private int singleRefreshIndex = -1;

    /**
     * <code>true</code> if user inputs to stop scan gateways
     */
    private volatile boolean stopScanFlag = false;

    /**
     * <code>true</code> if multiple local gateways refresh
     */
    private boolean multipleGtwProcessing = false;

    /**
     * Ignore APP_CONFIG_CHANGE_COMPLETE event until multiple gateways were processed to discovery service
     */
    private volatile boolean ignoreConfigChange = false;

    /**
     * the progress text currently to be displayed in title bar
     */
    private String progressText = null;

    /**
     * Allow user action with the ListView of only allowAction is true
     */
    private volatile boolean allowAction = false;

    /**
     * Request code for pairing the hue gateway
     */
    private static final int HUE_GATEWAY_PAIR = 1004;
    /**
     * Request codes for the FritzBox login: the first for the FritzBox alone, the second for the
     * FritzBox followed by all other gateways.
     */
    private static final int REFRESH_FRITZBOZ = 1011;
    private static final int REFRESH_FRITZBOZ_AND_OTHERS = 1012;
    /**
     * Wait in milliseconds before a queued refresh is given up. The single value is used for one
     * gateway or for the final outstanding requests.
     */
    private static final long REFRESH_TIMEOUT = 10000;
    private static final long SINGLE_REFRESH_TIMEOUT = 20000;

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, MyDevicesActivity.class);
        intent.putExtra(FROM_MANAGE_RECIPE, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;

        super.onCreate(savedInstanceState);

        // Returns before any view is bound, so no other field in this activity is set.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }
        setContentView(R.layout.my_devices_activity);
        clue = (RelativeLayout) findViewById(R.id.my_devices_clue);
        gotIt = (BrownieTextView) findViewById(R.id.my_devices_got_it);
        clueMsg = (BrownieTextView) findViewById(R.id.my_devices_clue_msg);
        progressContainer = (RelativeLayout) findViewById(R.id.my_devices_progress_container);
        progressIndicator = (ProgressBar) findViewById(R.id.brownie_progress);
        progressMsg = (BrownieTextView) findViewById(R.id.brownie_progress_text);
        stopScan = (BrownieButton) findViewById(R.id.my_devices_stop_scan);
        progressIndicator.setVisibility(View.INVISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.my_devices_swipe_refresh);
        gatewayListView = (AnimatedListView<UIGateway>) findViewById(R.id.my_devices_gateway_list);
        addDevices = (RelativeLayout) findViewById(R.id.my_devices_add);
        noDeviceFound = (RelativeLayout) findViewById(R.id.no_device_found);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A notification alert takes precedence. The manage-recipe flag is read only when no
            // alertID is present.
            if (bundle.containsKey("alertID")) {
                alertId = bundle.getString("alertID");
                clueMsg.setText(NotificationHelper.getMessage(this, alertId));
                gotIt.setText(R.string.dismiss);
                clue.setVisibility(View.VISIBLE);
            } else if (bundle.containsKey(FROM_MANAGE_RECIPE)) {
                fromManageRecipe = bundle.getBoolean(FROM_MANAGE_RECIPE);
            }
        }

        titleBar.setTitle(R.string.device_discovery_title_available).setBackgroundRes(R.color.lightBlack);

        int icon = (fromManageRecipe ? R.drawable.close_icon : R.drawable.back_icon);
        titleBar.setLeftResource(icon, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightResource(R.drawable.device_info, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening device info is ignored during a pull refresh.
                if (swipeRefreshLayout.isRefreshing()) {
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), DeviceInfoActivity.class);
                startActivity(intent);
            }
        });

        /* Register for touch on progress indicator. Primarily used to disable the touch */
        progressContainer.setOnTouchListener(disableTouch);

        stopScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopScan();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
        doFilterGatewayList();
        // Custom GatewayAdapter Passed to ListView
        gatewayAdapter = new GatewayAdapter(this, gatewayListView, gatewaysList, this);
        gatewayListView.setAdapter(gatewayAdapter);
        gatewayListView.setAnimationListener(this);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGotIt();
            }
        });
        addDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevices();
            }
        });

        handler = new Handler();
    }

    @Override
    public void onBackPressed() {
        // Back always stops any local scan and returns RESULT_OK.
        ApplicationManager.getInstance().getDiscoveryManager().stopScan();
        /* In case of local discovery, app should cancel the discovery from discovery service */
        setResult(RESULT_OK, new Intent());
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LAP.log(TAG, "onResume", "deletedGateway=%s", deletedGateway);
        // A non-null deletedGateway skips the list rebuild and the re-enable for this one resume.
        // The field is cleared right after either way.
        if (deletedGateway == null) {
            doFilterGatewayList();
            if (!Utils.equals(gatewayAdapter.getGateways(), gateways)) {
                LAP.log(TAG, "onResume", "Gateway(s) changed");
                gatewayAdapter.setGateways(gatewaysList);
            }
            enableInteraction();
        }
        deletedGateway = null;

        // Check whether a refresh is pending. If so continue processing
        if (processingGateway == null) {
            // With no gateway in flight, waiting is resumed only if ids are still queued. With a
            // gateway in flight, waiting always resumes.
            if (refreshGatewayIds != null && refreshGatewayIds.size() > 0) {
                LAP.log(TAG, "onResume", "processingGateway=%s; refreshGatewayIds=%s", processingGateway, refreshGatewayIds);
                disableInteraction();
                // do some waiting
                waitForResponse();
            }
        } else {
            LAP.log(TAG, "onResume", "processingGateway=%s; refreshGatewayIds=%s", processingGateway, refreshGatewayIds);
            disableInteraction();
            // do some waiting
            waitForResponse();
        }

        // Applies error-flag resets that refreshGateway made while the list was not redrawn.
        if (requireListNotify) {
            gatewayAdapter.notifyDataSetChanged();
            requireListNotify = false;
        }
    }

    @Override
    protected void onPause() {
        // The timeout is cancelled while the screen is not visible. onResume posts a new wait if a
        // refresh is still queued or in progress.
        handler.removeCallbacks(refreshTimeout);
        super.onPause();
        clue.setVisibility(View.GONE);
    }

    /**
     * Invoked when user click on stop sacn button Sends a request to discovery service to cancel the scan of local gateways
     */
    private void onStopScan() {
        LAP.log(TAG, "onStopScan", "Stop Scan Requested");
        // The discovery service is told to stop only during local discovery. The flag is also
        // checked at each later step boundary, which then resets the screen.
        if (isLocalDiscoveryInProgress) {
            ApplicationManager.getInstance().getDiscoveryManager().stopScan();
        }
        stopScanFlag = true;
    }

    /**
     * Invoked when user clicks on 'Got It' button in notification clue
     */
    private void onGotIt() {
        clue.setVisibility(View.GONE);
        // Closing the clue also allows list actions.
        allowAction = true;
    }

    /**
     * Invoked when add device button is clicked
     */
    private void onAddDevices() {
        // ignored while a refresh is in progress
        if (swipeRefreshLayout.isRefreshing()) {
            return;
        }
        // start the AddManualDeviceActivity
        startActivity(new Intent(getApplicationContext(), AddManualDeviceActivity.class));
    }

    /**
     * Invoked on config change event. Updates the gateway list and continues with the next gateway to be refreshed
     *
     * @param eventStatus The status of the Event
     * @param request     The Request object that was created when the Event occurred
     * @param response    The UIResponse object that was created for the Event
     * @param e           If any error occurred while processing the Event
     */
    private void onConfigChangeEvent(short eventStatus, Request request, Response response, Exception e) {
        switch (eventStatus) {
            case EventManager.EVENT_COMPLETED:
                LAP.log(TAG, "onConfigChangeEvent", "config changed");
                doFilterGatewayList();
                if (!Utils.equals(gatewayAdapter.getGateways(), gateways)) {
                    LAP.log(TAG, "onConfigChangeEvent", "Gateway(s) changed");
                    gatewayAdapter.setGateways(gatewaysList);
                }
                // The list is redrawn even while changes are ignored. Only the queue bookkeeping
                // waits until the local batch has been handed to the discovery service.
                if (ignoreConfigChange) {
                    LAP.log(TAG, "onConfigChangeEvent", "APP_CONFIG_CHANGE_COMPLETE ignored.");
                    break;
                }

                // In multi-gateway mode one config change stands for the whole local batch, so
                // every id sent in that batch is counted off at once. With a count of 5 and 3
                // batch ids pending, the count drops to 2. A single refresh only drops the oldest
                // pending id.
                if (multipleGtwProcessing) {
                    pendingRefreshCount -= pendingGatewayIds.size();
                    pendingGatewayIds.clear();
                } else {
                    pendingRefreshCount--;
                    if (pendingGatewayIds.size() > 0) {
                        pendingGatewayIds.remove(0);
                    }
                }

                // The count is raised to the number of ids still queued if it has fallen below it.
                // For example, 1 left but 2 queued sets it to 2.
                if (refreshGatewayIds != null && refreshGatewayIds.size() > pendingRefreshCount) {
                    pendingRefreshCount = refreshGatewayIds.size();
                }

                // sets refreshing gateway id to null
                processingGateway = null;
                // call to process next gateway in the list which is to be refreshed
                processPendingGatewayRefresh(false);

                LAP.log(TAG, "onConfigChangeEvent", "APP_CONFIG_CHANGE_COMPLETE completed status");
                break;
            default:
                break;
        }

    }

    /**
     * Invoked on get next step of local discovery event
     *
     * @param eventStatus
     * @param request
     * @param response
     * @param e
     */
    private void onDiscoveryCompleteEvent(short eventStatus, Request request, Response response, Exception e) {

        // Cleared for every status, since discovery is over either way.
        isLocalDiscoveryInProgress = false;

        if (EventManager.EVENT_COMPLETED == eventStatus) {
            processLocalDiscoveryResult();
        } else if (EventManager.EVENT_TIMEOUT == eventStatus || EventManager.EVENT_ERROR == eventStatus) {// if local discovery error/timeout then start next gateways
            LAP.log(TAG, "onDiscoveryCompleteEvent", "Discovery failed or timed out. Skipping the gateway=%s", processingGateway == null ? "null" : processingGateway.toString());
            pendingRefreshCount--;
            LAP.log(TAG, "onDiscoveryCompleteEvent", "HA_DISCOVERY_COMPLETE timeout or error=" + eventStatus);
            processPendingGatewayRefresh(true);
        }
    }

    /**
     * Invoked on sonos favorite retrieve
     *
     * @param eventStatus
     * @param request
     * @param response
     * @param e
     */
    private void onGetSonosFavoriteEvent(short eventStatus, Request request, Response response, Exception e) {
        if (eventStatus == EventManager.EVENT_COMPLETED) {
            // if on stop discovery event
            if (stopScanFlag) {
                LAP.log(TAG, "onGetSonosFavoriteEvent", "Stopping Scan");
                resetState();
                return;
            }
            try {
                ConfigManager mgr = ApplicationManager.getInstance().getConfigManager();
                HashMap defaultScenes = (HashMap) response.getExtra();
                DDCHelper.subStringSonosFavouritesName(defaultScenes);
                // Looks up the sonos entry among the discovered gateways and attaches the
                // favourites to it as its scenes. A missing entry or a wrong extra type lands in
                // the catch, which moves on exactly as a timeout does.
                JXPathContext context = JXPathContext.newContext(mgr.getAppDataModerator().getDeviceDiscoveryResult());
                context.getVariables().declareVariable("plugin", "sonos");
                Gateway sonosGateway = (Gateway) context.getValue("gateways/*/.[plugin=$plugin]");
                sonosGateway.setScenes(defaultScenes);
                if (multipleGtwProcessing) {
                    // The step chosen earlier in processLocalDiscoveryResult runs now (SAVE, SKIP
                    // or HUE_PAIR), with SAVE queued after it.
                    processLocalDiscoveryNextStep(nextLocalDiscStep, LocalDiscoveryStep.SAVE);
                } else {
                    mgr.saveDiscoveredDevices();
                    waitForResponse();
                }

            } catch (Exception exception) {
                LAP.log(TAG, "onGetSonosFavoriteEvent", "Exception : " + exception.getMessage());
                if (multipleGtwProcessing) {
                    processLocalDiscoveryNextStep(nextLocalDiscStep, LocalDiscoveryStep.SAVE);
                } else {
                    processPendingGatewayRefresh(true);
                }
            }
        } else if (eventStatus == EventManager.EVENT_TIMEOUT || eventStatus == EventManager.EVENT_ERROR) {
            LAP.log(TAG, "onGetSonosFavoriteEvent", "GET_SONOS_FAVORITE timeout or error=" + eventStatus);
            if (multipleGtwProcessing) {
                processLocalDiscoveryNextStep(nextLocalDiscStep, LocalDiscoveryStep.SAVE);
            } else {
                processPendingGatewayRefresh(true);
            }
        }

    }

    /**
     * Invoked on pairing to hue gateway event
     *
     * @param eventStatus
     * @param request
     * @param response
     * @param e
     */
    private void onHttpPairGatewayEvent(short eventStatus, Request request, Response response, Exception e) {
        if (eventStatus == EventManager.EVENT_COMPLETED) {
            // if on stop discovery event
            if (stopScanFlag) {
                LAP.log(TAG, "onHttpPairGatewayEvent", "Stopping Scan");
                resetState();
                return;
            }
            LAP.log(TAG, "onHttpPairGatewayEvent", "import scenes");
            // A successful pairing cancels the timeout and goes on to import scenes. Any other
            // status moves on as a failure.
            handler.removeCallbacks(refreshTimeout);
            DDCHelper.importScenesUsingGateway(response, this);
        } else {
            LAP.log(TAG, "onHttpPairGatewayEvent", "HTTP_PAIR_GATEWAY timeout or error=" + eventStatus);
            processPendingGatewayRefresh(true);
        }
    }

    /**
     * Invoked on refresh cloud gateway event
     *
     * @param eventStatus
     * @param request
     * @param response
     * @param e
     */
    private void onHttpRefreshCloudGatewayEvent(short eventStatus, Request request, Response response, Exception e) {
        if (response != null)
            LAP.log(TAG, "onHttpRefreshCloudGatewayEvent",
                    "statusCode=%s; responseBody=%s; request=%s",
                    response.getResponseStatusCode(),
                    response.getResponseBody(),
                    request == null ? "null" : request.getBody());

        /* A 403 or 502 status code or an AuthFailureError requires the cloud gateway to be paired again */
        boolean requireTextInput = (EventManager.EVENT_ERROR == eventStatus && e instanceof AuthFailureError) ||
                (response != null && response.getResponseStatusCode() != null && (response.getResponseStatusCode().equalsIgnoreCase("403") || response.getResponseStatusCode().equalsIgnoreCase("502")));
        if (!requireTextInput) {
            if (stopScanFlag) {
                LAP.log(TAG, "onHttpRefreshCloudGatewayEvent", "Stopping Scan");
                resetState();
            }
            return;
        }

        handler.removeCallbacks(refreshTimeout);

        UIGateway gateway = getGatewayFromRequest(request);
        // The gateway named in the failed request replaces processingGateway when the two differ,
        // so the re-pair targets the gateway that actually failed.
        if (gateway != null && (processingGateway == null || (processingGateway != null && !processingGateway.getGatewayId().equalsIgnoreCase(gateway.getGatewayId())))) {
            LAP.log(TAG, "onHttpRefreshCloudGatewayEvent", "processingGateway=%s; refreshingGateway=%s", processingGateway, gateway);
            processingGateway = gateway;
        }
        // instanceof is false for null, so a missing gateway falls to the else branch and is
        // skipped like a local one.
        if (processingGateway instanceof UIGateway && (processingGateway == null || !processingGateway.isLocal())) {
            // if refresh/get scene/pair request failed due to either 403 or 502 then pair the cloud gateway again
            if (stopScanFlag) {
                LAP.log(TAG, "onHttpRefreshCloudGatewayEvent", "Stopping Scan");
                resetState();
                return;
            }
            // Re-pairs the cloud gateway by plugin and waits again under a fresh timeout.
            ApplicationManager.getInstance().getConfigManager().pairCloudGateway(processingGateway.getPlugin());
            waitForResponse();
        } else {
            LAP.log(TAG, "onHttpRefreshCloudGatewayEvent", "processing Gateway is Local!!!!");
            //skipping the local gateways
            processPendingGatewayRefresh(true);
        }
    }

    private void onSavedDiscoveredDeviceEvent(short eventStatus, Request request, Response response, Exception e) {
        if (response != null)
            LAP.log(TAG, "onSavedDiscoveredDeviceEvent",
                    "eventStatus=%d; statusCode=%s; responseBody=%s; request=%s",
                    eventStatus,
                    response.getResponseStatusCode(),
                    response.getResponseBody(),
                    request == null ? "null" : request.getBody());

        if (eventStatus == EventManager.EVENT_COMPLETED) {

            if (isFritzBoxDiscoveryWithOther) {
                isFritzBoxDiscoveryWithOther = false;
                // A FritzBox-first pull refresh continues with the remaining gateways once the
                // FritzBox devices are saved. The count is one less because the FritzBox is not
                // refreshed again.
                refreshGateways(gatewayAdapter.getCount() - 1);
            } else if (stopScanFlag) {
                LAP.log(TAG, "onSavedDiscoveredDeviceEvent", "Stopping Scan");
                resetState();
            }
        }

    }

    /**
     * Gets the gateway from Request object sent to the server
     *
     * @param request The request object where the gateway id was set
     * @return gateway The gateway for the gatewayId found within the request
     */
    private UIGateway getGatewayFromRequest(Request request) {
        UIGateway gateway = null;
        try {
            JSONObject requestObj = new JSONObject(request.getBody());
            // Returns null when the body has no gatewayId or is not valid JSON.
            String gatewayId = requestObj.optString("gatewayId", null);
            gateway = gatewayId != null ? UIAdapter.getInstance().getUiGateway(gatewayId) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gateway;
    }

    @Override
    public void onEventReceived(short event, short eventStatus, Request request, Response response, Exception e) {
        LAP.log(TAG, "onEventReceived", "event=%d; eventStatus=%d; response=%s; e=%s", event, eventStatus, response, e);
        // The base activity handles the event first.
        super.onEventReceived(event, eventStatus, request, response, e);
        switch (event) {
            case EventManager.APP_CONFIG_CHANGE_COMPLETE:
                onConfigChangeEvent(eventStatus, request, response, e);
                break;

            case EventManager.HA_DISCOVERY_COMPLETE:
                onDiscoveryCompleteEvent(eventStatus, request, response, e);
                break;

            case EventManager.GET_SONOS_FAVORITE:
                onGetSonosFavoriteEvent(eventStatus, request, response, e);
                break;

            case EventManager.HTTP_PAIR_GATEWAY:
                onHttpPairGatewayEvent(eventStatus, request, response, e);
                break;

            case EventManager.HTTP_REFRESH_CLOUD_GATEWAY:
                onHttpRefreshCloudGatewayEvent(eventStatus, request, response, e);
                break;

            case EventManager.INTERNET_DOWN:
            // Both events are handled as a user stop-scan request.
            case EventManager.INTERNAL_SERVER_ERROR:
                onStopScan();
                break;

            case EventManager.SAVED_DISCOVERED_DEVICES:
                onSavedDiscoveredDeviceEvent(eventStatus, request, response, e);
                break;

            default:
                LAP.log(TAG, "onEventReceived", "Unknown event - ignored");
                break;
        }

    }

    private View.OnTouchListener disableTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LAP.log(TAG, "disableTouch:onTouch", "in");
            // Consumes every touch on the progress overlay, so the list beneath gets none while it
            // is shown.
            return true;
        }
    };

    /**
     * Disables user interaction with the ListView
     */
    private synchronized void disableInteraction() {
        LAP.log(TAG, "disableInteraction", "in");
        // The swipe spinner is always cleared because progress is shown by the overlay or by the
        // row instead.
        swipeRefreshLayout.setRefreshing(false);
        // A single refresh shows its spinner on the row, so the full-screen overlay stays hidden.
        if (singleRefresh) {
            progressIndicator.setVisibility(View.INVISIBLE);
        } else {
            progressContainer.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.VISIBLE);
            // The stop button appears only together with a progress message.
            if (progressText == null) {
                stopScan.setVisibility(View.INVISIBLE);
                progressMsg.setVisibility(View.INVISIBLE);
            } else {
                stopScan.setVisibility(View.VISIBLE);
                progressMsg.setText(progressText);
                progressMsg.setVisibility(View.VISIBLE);
            }
        }

        allowAction = false;
    }

    /**
     * Enables user interaction with the ListView
     */
    private synchronized void enableInteraction() {
        LAP.log(TAG, "enableInteraction", "in");

        progressContainer.setVisibility(View.INVISIBLE);
        stopScan.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        allowAction = true;
        // Clears the progress text and the stop request, so the next refresh starts without them.
        progressText = null;
        stopScanFlag = false;
    }

    /**
     * Does the following 1. Assign all Gateways to a local variable 2. Loop through all Gateways and filter out the gateways that needs to be removed. 3. Shows the
     * no device layout if no gateway is left in the filtered list
     */
    private void doFilterGatewayList() {
        gateways = UIAdapter.getInstance().getUiGateways();
        if (gateways == null) {
            gatewaysList = new ArrayList<UIGateway>();
        } else {
            gateways = new ArrayList<UIGateway>(gateways);
            gatewaysList = new ArrayList<UIGateway>(gateways.size());
        }
        hueSceneGateway = null;
        if (gateways != null) {
            for (UIGateway gateway : gateways) {

                // Check to ensure the HUE scenes entry is not part of the set.
                if (gateway.getPlugin().equalsIgnoreCase("huescenes")) {
                    hueSceneGateway = gateway;
                    // The huescenes entry is kept out of the visible list and remembered for
                    // deleting together with hue. It is removed from the local copy after the loop.
                    continue;
                }

                // Obtain all gateways that are supported by the application
                // and add it to the list
                if (!gateway.isIgnoreGateway()) {
                    gatewaysList.add(gateway);
                }
            }
            if (hueSceneGateway != null) {
                gateways.remove(hueSceneGateway);
            }
        }
        if (gatewaysList.size() <= 0) {
            noDeviceFound.setVisibility(View.VISIBLE);
        } else {
            noDeviceFound.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LAP.log(TAG, "onActivityResult", "FritzBoxLogin requestCode: %d; resultCode: %d, ", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == HUE_GATEWAY_PAIR) {
            if (resultCode != RESULT_OK) {
                // A cancelled hue pairing in a multi-gateway batch still saves the other
                // discovered devices. A cancel in a single refresh moves on as a failure.
                if (multipleGtwProcessing) {
                    ignoreConfigChange = false;
                    ApplicationManager.getInstance().getConfigManager().saveDiscoveredDevices();
                    waitForResponse();
                } else {
                    processPendingGatewayRefresh(true);
                }
            } else {
                ignoreConfigChange = false;
                ApplicationManager.getInstance().getConfigManager().saveDiscoveredDevices();
                waitForResponse();
            }

        } else if (requestCode == REFRESH_FRITZBOZ) {
            // returned from FrizBoxLoginActivity
            pendingRefreshCount--;
            if (pendingGatewayIds.size() > 0) {
                pendingGatewayIds.remove(0);
            }
            if (resultCode == RESULT_OK) {
                processPendingGatewayRefresh(false);
            } else if (resultCode == RESULT_CANCELED) {
                processPendingGatewayRefresh(true);
            }
        } else if (requestCode == REFRESH_FRITZBOZ_AND_OTHERS) {
            // returned from FrizBoxLoginActivity
            if (resultCode == RESULT_OK) {
                if (singleRefresh) {
                    handler.removeCallbacks(refreshTimeout);
                    singleRefresh = false;

                    GatewayView gatewayView = (GatewayView) gatewayListView.getViewByPosition(singleRefreshIndex);
                    if (processingGateway == null) {
                        processingGateway = gatewayView.getGateway();
                    }
                    gatewayView.onRefreshComplete();
                }
            }
            // The remaining gateways are refreshed whatever the login result was.
            refreshGateways(gatewayAdapter.getCount() - 1);
        }
    }

    /**
     * Displays a dialog asking user for their confirmation to delete the device (Gateway or Child Ingredient)
     *
     * @param activityCode   The activityCode that defines the type (Gateway or Child) of the device being deleted
     * @param textForGateway The text for the dialog window that asks for the confirmation
     */
    private void confirmDeviceDelete(final int activityCode, Spanned textForGateway) {
        IDialogCallBack iDialogCallBack = new IDialogCallBack() {

            @Override
            public void triggerAction(int id) {
                // 0: left action (keep), 1: right action (delete)
                if (id == 0) {
                    gatewayAdapter.notifyDataSetChanged();
                } else if (id == 1) {
                    if (activityCode == CONFIRM_GATEWAY_DELETE) {
                        disableInteraction();
                        // The gateway is deleted after the removal animation, through
                        // onItemRemoved.
                        gatewayListView.removeItem(deletedPosition, deletedGateway, null, null);
                    } else if (activityCode == CONFIRM_CHILD_DELETE) {

                        JSONObject deleteIngredientEvent = new JSONObject();
                        try {
                            deleteIngredientEvent.put("gatewayId", deletedGateway.getGatewayId());
                            deleteIngredientEvent.put("plugin", deletedGateway.getPlugin());
                            deleteIngredientEvent.put("gatewayName", deletedGateway.getName());
                            deleteIngredientEvent.put("ingredientId", deletedChildId);
                            UIIngredient ing = deletedGateway.getIngredientById(deletedChildId);
                            if (ing != null) {
                                deleteIngredientEvent.put("ingredientType", ing.getType());
                                deleteIngredientEvent.put("ingredientName", ing.getName());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LAP.event(TAG, "onActivityResult", getString(R.string.event_delete_ingredient), deleteIngredientEvent);

                        // The ingredient is removed both in the adapter data and in the UI model
                        // before the row is redrawn.
                        UIAdapter.getInstance().deleteIngredientOrScene(deletedGateway.getGatewayId(), deletedChildId, deletedChildType);
                        deletedGateway.removeIngredientById(deletedChildId);
                        gatewayListView.changeItem(deletedPosition, deletedGateway);
                        deletedChildId = deletedChildType = null;

                    }
                }
                // The pending delete state is cleared whichever button was chosen.
                deletedGateway = null;
                deletedChildId = deletedChildType = null;
                devicesDeleteDialog.dismiss();
            }
        };
        devicesDeleteDialog = new BrownieDialog(this, iDialogCallBack);
        devicesDeleteDialog.setBody(textForGateway).setLeftAction(R.string.delete_device_confirmation_no).setRightAction(R.string.delete_device_confirmation_yes);

        devicesDeleteDialog.show();
    }

    /**
     * Starts the PairHueBridgeActivity to authenticate the user for Pairing HUE gateway
     */
    private void pairHueGateway() {
        startActivityForResult(new Intent(this, PairHueBridgeActivity.class), HUE_GATEWAY_PAIR);
    }

    /**
     * Retrieves the sonos favorites Or Start PairHueBridgeActivity to pair the
     * HUE gateway or saves the discovered devices to server
     */
    private void processLocalDiscoveryNextStep(LocalDiscoveryStep step, LocalDiscoveryStep pendingStep) {
        ApplicationManager mgr = ApplicationManager.getInstance();
        // Remembers the step to run once the current asynchronous step reports back. The sonos
        // favourite handler reads it back as its next step.
        nextLocalDiscStep = pendingStep;

        if (step == LocalDiscoveryStep.SONOS_FAV) {
            try {
                String favourites = mgr.getDiscoveryManager().retrieveSonosFavorite();
                mgr.getConfigManager().convertSonosFavorites(favourites);
                waitForResponse();
            } catch (DiscoveryException e) {
                LAP.log(TAG, "ProcessLocalDiscoveryResult", "Error code :" + e.getErrorCode());
                // if exception then move to next steps
                if (pendingStep == LocalDiscoveryStep.SKIP) {
                    ignoreConfigChange = false;
                    processPendingGatewayRefresh(true);
                } else {
                    processLocalDiscoveryNextStep(pendingStep, LocalDiscoveryStep.SAVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (pendingStep == LocalDiscoveryStep.SKIP) {
                    ignoreConfigChange = false;
                    processPendingGatewayRefresh(true);
                } else {
                    processLocalDiscoveryNextStep(pendingStep, LocalDiscoveryStep.SAVE);
                }
            }
        } else if (step == LocalDiscoveryStep.HUE_PAIR) {
            pairHueGateway();
        } else if (step == LocalDiscoveryStep.SAVE) {
            ignoreConfigChange = false;
            mgr.getConfigManager().saveDiscoveredDevices();
            waitForResponse();
        } else if (step == LocalDiscoveryStep.SKIP) {
            ignoreConfigChange = false;
            processPendingGatewayRefresh(true);
        }

    }

    /**
     * Checks whether already gateway has been added or not.
     *
     * @param gatewayId Id of the gateway from discovery
     * @return boolean true if already added otherwise false
     */
    private boolean checkGatewayAlreadyAdded(String gatewayId) {
        boolean alreadyAdded = false;
        if (AppDataModerator.getInstance().getGateways() != null) {
            for (Map.Entry<String, Gateway> entry : AppDataModerator.getInstance().getGateways().entrySet()) {
                // Only Lightify gateways count as already added, and the id match ignores case.
                if ("lightify".equalsIgnoreCase(entry.getValue().getPlugin()) && entry.getKey().equalsIgnoreCase(gatewayId)) {
                    alreadyAdded = true;
                    break;
                }
            }
        }
        return alreadyAdded;
    }

    /**
     * Gets the result os local discovery that was stored ny the discovery service and initiates the next step of the local discovery operation It request service to provide
     * the result.
     */
    private void processLocalDiscoveryResult() {
        ApplicationManager mgr = ApplicationManager.getInstance();
        // stop scan
        mgr.getDiscoveryManager().stopScan();
        // gets the result from discovery service
        DeviceDiscoveryResult discoveryResult = mgr.getConfigManager().getAppDataModerator().getDeviceDiscoveryResult();
        // filter Lightify gateways which are already added and not discovered mean not connected
        if (discoveryResult != null) {
            Iterator<Map.Entry<String, Gateway>> it = discoveryResult.getGateways().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Gateway> gatewayentry = it.next();
                if ("lightify".equalsIgnoreCase(gatewayentry.getValue().getPlugin()) && !checkGatewayAlreadyAdded(gatewayentry.getKey())) {
                    // Lightify gateways that were discovered but were never added are dropped from
                    // the result, so only already-added Lightify gateways are carried on into the
                    // save.
                    it.remove();
                }
            }
        }
        LAP.log(TAG, "processLocalDiscoveryResult", "discoveryResult=%s", discoveryResult == null ? "null" : discoveryResult.toString());
        // start processing next pending gateway, if no more devices were discovered
        if (discoveryResult == null || discoveryResult.getGateways().size() == 0) {
            LAP.log(TAG, "processLocalDiscoveryResult", "No Gateway discovered. Moving to next one to refresh");
            processPendingGatewayRefresh(true);
            return;
        }
        // if on stop discovery event
        if (stopScanFlag) {
            LAP.log(TAG, "processLocalDiscoveryResult", "Stopping Scan");
            resetState();
            return;
        }

        boolean sonosPresent = false;
        boolean hueTokenRequired = false;
        ArrayList<String> gatewayIdList = new ArrayList<String>(discoveryResult.getGateways().keySet());
        for (String gatewayId : gatewayIdList) {
            Gateway gateway = discoveryResult.getGateways().get(gatewayId);
            if (gateway.getPlugin().equals("sonos")) {
                sonosPresent = true;
            } else if (gateway.getPlugin().equals("hue")) {
                // verifying whether the same hue gateway is already added
                if (UIAdapter.getInstance().getUiGateway(gatewayId) != null) {
                    // an empty token requires the hue gateway to be paired again
                    hueTokenRequired = gateway.getToken() == null || gateway.getToken().trim().length() == 0;
                }
            }

        }
        // process only pair/token steps mean sonos/hue else directly set/save records to server
        if (gatewayIdList.size() > 0) {
            LocalDiscoveryStep nextStep, pendingStep;
            // A lone discovered gateway gets SKIP as its follow-up step, and two or more get SAVE.
            // For example, {sonos} runs SONOS_FAV then SKIP, while {sonos, hue needing a token}
            // runs SONOS_FAV then HUE_PAIR. {hue needing a token} runs HUE_PAIR, and any other set
            // goes straight to SAVE.
            pendingStep = gatewayIdList.size() > 1 ? LocalDiscoveryStep.SAVE : LocalDiscoveryStep.SKIP;
            if (sonosPresent) {
                nextStep = LocalDiscoveryStep.SONOS_FAV;
                pendingStep = hueTokenRequired ? LocalDiscoveryStep.HUE_PAIR : pendingStep;
            } else if (hueTokenRequired) {
                nextStep = LocalDiscoveryStep.HUE_PAIR;
            } else {
                nextStep = LocalDiscoveryStep.SAVE;
            }

            processLocalDiscoveryNextStep(nextStep, pendingStep);
        } else {
            processPendingGatewayRefresh(true);
        }
    }

    /**
     * Invoked when a gateway view is removed from the ListView. Logs the delete event and deletes the gateway (together with the hue scenes gateway for a hue gateway)
     *
     * @param position The position of the item that was removed
     * @param item     The gateway item that was removed
     */
    @Override
    public void onItemRemoved(int position, Object item) {
        UIGateway deletedGateway = (UIGateway) item;
        LAP.log(TAG, "onItemRemoved", "gatewayId=" + deletedGateway.getGatewayId());

        JSONObject deleteGatewayEvent = new JSONObject();
        try {
            deleteGatewayEvent.put("gatewayId", deletedGateway.getGatewayId());
            deleteGatewayEvent.put("plugin", deletedGateway.getPlugin());
            deleteGatewayEvent.put("name", deletedGateway.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LAP.event(TAG, "onItemRemoved", getString(R.string.event_delete_gateway), deleteGatewayEvent);

        // Deleting a hue gateway also deletes the separate huescenes gateway that
        // doFilterGatewayList set aside.
        if (deletedGateway.getPlugin().equals("hue") && (hueSceneGateway != null)) {
            String[] deleteGateway = new String[]{deletedGateway.getGatewayId(), hueSceneGateway.getGatewayId()};
            UIAdapter.getInstance().deleteGateways(deleteGateway);
        } else {
            UIAdapter.getInstance().deleteGateway(deletedGateway.getGatewayId());
        }
    }

    /**
     * Invoked when ListView wants to know whether an operation is permitted on the gateway view
     *
     * @return true if operation is allowed, false otherwise
     */
    @Override
    public boolean canOperateGateway(int position) {
        LAP.log(TAG, "canOperateGateway", "allowAction=%b; isAnimInProgress=%b", allowAction, isAnimInProgress);
        // Row actions are allowed only when interaction is enabled and no expand, collapse, swipe
        // or gesture is running.
        return allowAction == true && isAnimInProgress == false;
    }

    /**
     * Invoked before a gateway is deleted; blocks user interaction during the animation
     */
    @Override
    public void onGatewayPreDelete(int position) {
        isAnimInProgress = true;
    }

    /**
     * Invoked when item is removed from ListView Saves the value to localVariable that will be used by the delete confirmation dialog
     */
    @Override
    public void onGatewayDelete(int position, UIGateway item, String name) {
        isAnimInProgress = false;
        deletedGateway = item;
        deletedPosition = position;
        // No refresh targets a gateway while its delete is being confirmed.
        processingGateway = null;
        confirmDeviceDelete(CONFIRM_GATEWAY_DELETE, UiUtils.getSpannedText(getString(R.string.delete_gateway_confirmation, name)));
        return;
    }

    /**
     * Invoked when refresh button is clicked on the GatewayView. Expands the gateway view, logs the event and refreshes the gateway
     */
    @Override
    public void onGatewayRefresh(int position, UIGateway item) {
        LAP.log(TAG, "onGatewayRefresh", "gatewayId=%s", item.getGatewayId());
        singleRefresh = true;
        singleRefreshIndex = position;
        // A single refresh starts with a fresh id list and a count of 1. refreshGatewayIds is left
        // untouched, so completion takes the "no more gateways" path, which shows the row result.
        pendingGatewayIds.clear();

        GatewayView gView = (GatewayView) gatewayListView.getViewByPosition(position);
        if (gView != null) {
            gView.expandGroup();
        }
        disableInteraction();
        pendingRefreshCount = 1;

        JSONObject refreshGatewayEvent = new JSONObject();
        try {
            refreshGatewayEvent.put("gatewayId", item.getGatewayId());
            refreshGatewayEvent.put("plugin", item.getPlugin());
            refreshGatewayEvent.put("gatewayName", item.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LAP.event(TAG, "onGatewayRefresh", getString(R.string.event_refresh_gateway), refreshGatewayEvent);

        refreshGateway(item);
        return;
    }

    /**
     * On some gesture this will disable the refresh functionality
     */
    @Override
    public void onGesture(int position, boolean isGesturing) {
        isAnimInProgress = isGesturing;
        // Pull to refresh is disabled while a row gesture is running, so the two cannot start
        // together.
        swipeRefreshLayout.setEnabled(!isGesturing);
    }

    /**
     * Invoked when item is removed from the gateway Saves the value to localVariable that will be used by the delete confirmation dialog
     *
     * @param position  The position of the Gateway from which the ingredient was removed
     * @param gateway   The gateway from which the ingredient was removed
     * @param childId   The id of the ingredient that will be deleted
     * @param childType
     * @param childName
     */
    @Override
    public void onChildDeletedFromGateway(int position, UIGateway gateway, String childId, String childType, String childName) {
        LAP.log(TAG, "onChildDeletedFromGateway", "gatewayId=%s; childId=%s; childType=%s", gateway.getGatewayId(), childId, childType);
        processingGateway = null;
        deletedGateway = gateway;
        deletedChildId = childId;
        deletedChildType = childType;
        deletedPosition = position;
        confirmDeviceDelete(CONFIRM_CHILD_DELETE, UiUtils.getSpannedText(getString(R.string.delete_device_confirmation, childName, "insteon".equalsIgnoreCase(gateway.getPlugin()) ? "Insteon Hub" : AppUtils.getName(gateway))));
        return;
    }

    /**
     * Nothing to do when scrolling completes
     */
    @Override
    public void onScrollComplete() {
        return;
    }

    /**
     * Invoked when gateway expands or collapses
     */
    @Override
    public void onGatewayAnimationStateChange(int position, boolean animInProgress) {
        isAnimInProgress = animInProgress;
        return;
    }

    @Override
    public void showWifiAlertDialog() {
        UiUtils.showEnableWiFiDialog(this);
    }

    /**
     * Invoked when the user does a pull to refresh request on ListView. Refreshes the FritzBox gateway first if present, otherwise refreshes all Gateways
     */
    @Override
    public void onRefresh() {
        LAP.log(TAG, "onRefresh", "in");
        UIGateway fritBoxGtway = null;
        try {
            UIAdapter.getInstance();
            JXPathContext context = UIAdapter.getJXPathContext();
            context.getVariables().declareVariable("plugin", "fritzbox");

            fritBoxGtway = (UIGateway) context.getValue("uiGateways[plugin=$plugin]");

        } catch (Exception e) {
            // Any lookup failure is treated as no FritzBox, and a plain refresh of all gateways
            // follows.
            LAP.exception(TAG, "getUiGateway", e);
        }

        // When a FritzBox is present it is refreshed first. The other gateways follow from
        // onSavedDiscoveredDeviceEvent, from onActivityResult or from fritzGatewayError.
        if (fritBoxGtway != null) {
            isFritzBoxDiscoveryWithOther = true;
            refreshFritzBoz(REFRESH_FRITZBOZ_AND_OTHERS);
        } else {
            refreshGateways(gatewayAdapter.getCount());
        }

    }

    /**
     * Refresh all gateways
     */
    private void refreshGateways(int gateways) {
        // ignored while user interaction is disabled
        if (!allowAction) {
            // A pull while interaction is disabled is dropped, and its spinner is cleared.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // Clear the clue view (notification) if it was already shown for the Got It it
        // button is not clicked but swipe is used for refresh
        if (clue.getVisibility() == View.VISIBLE) {
            onGotIt();
        }

        // The parameter is a count, not a list. The FritzBox paths pass getCount() - 1, so 4 rows
        // including a FritzBox give 3.
        pendingRefreshCount = gateways;
        // A count of zero ends the refresh at once and re-enables interaction.
        if (pendingRefreshCount == 0) {
            enableInteraction();
            return;
        }

        LAP.event(TAG, "onRefresh", getString(R.string.event_refresh_all_gateway), null);
        // Start each group in expanded state.
        for (int index = gatewayAdapter.getCount() - 1; index >= 0; index--) {
            LAP.log(TAG, "onRefresh", "i=%d", index);
            GatewayView gView = (GatewayView) gatewayListView.getViewByPosition(index);
            if (gView != null) {
                gView.expandGroup();
            }
        }

        // Get all the gateway Ids that needs to be refreshed, in
        // this case all but fritzbox
        refreshGatewayIds = new ArrayList<String>(pendingRefreshCount);
        for (int i = 0; i < gatewayAdapter.getCount(); i++) {
            // The FritzBox is never queued here. It is refreshed separately through
            // refreshFritzBoz.
            if (!"fritzbox".equals(gatewayAdapter.getItem(i).getPlugin())) {
                refreshGatewayIds.add(gatewayAdapter.getItem(i).getGatewayId());
            }
        }

        GatewayComparator mComparator = new GatewayComparator();
        // Local gateways are sorted ahead of cloud ones. Collections.sort is stable, so entries of
        // the same kind keep their list order.
        Collections.sort(refreshGatewayIds, mComparator);
        LAP.log(TAG, "onRefresh", "refreshGatewayIds=%s", refreshGatewayIds.toString());

        NetworkMonitor nwm = NetworkMonitor.getInstance(this);
        // The progress text, and with it the stop button, appears only when an SSID is known.
        if (!TextUtils.isEmpty(nwm.getSsid())) {
            progressText = getString(R.string.my_devices_scanning_in, nwm.getSsid());
        }
        titleBar.setTitle(R.string.device_discovery_title_scanning);
        pendingGatewayIds.clear();
        disableInteraction();
        LAP.log(TAG, "onRefresh", "process first gateway in the list");
        // process first gateway
        refreshLocalGateway();
    }

    /**
     * Invoked after a gateway was refresh OR cancelled OR timedout Does the following 1. Enables user interaction 2. Logs lap event 3. Check is still a refresh is pending and
     * sends request to hubs. Does not check for local gateways 4. Tell user whether refresh was success or not
     *
     * @param isGatewayUpdateTimedOut <code>true</code> if timed out in the waiting for a response <code>false</code> if successful response was received. It is used to
     *                                show toast to the user
     * @return <code>true</code> if refresh request has been sent, <code>false</code> otherwise
     */
    private synchronized boolean processPendingGatewayRefresh(boolean isGatewayUpdateTimedOut) {
        // Every pass out of a batch or a single refresh clears the multi-gateway flags, so
        // config-change events count ids one by one again.
        multipleGtwProcessing = false;
        ignoreConfigChange = false;
        isLocalDiscoveryInProgress = false;

        LAP.log(TAG, "processPendingGatewayRefresh", "in");
        // Are there any more gateways to refresh?
        if (refreshGatewayIds == null || refreshGatewayIds.size() == 0) {
            LAP.log(TAG, "processPendingGatewayRefresh", "no more Gateways to refresh");
            refreshGatewayIds = null;
            pendingRefreshCount = 0;

            LAP.log(TAG, "processPendingGatewayRefresh", "singleRefresh=%b; pendingGatewayIds.size=%d", singleRefresh, pendingGatewayIds.size());

            // A single refresh ends here: the row spinner stops and the header reports success, or
            // failure on timeout, for that gateway.
            if (singleRefresh) {
                singleRefresh = false;
                GatewayView gatewayView = (GatewayView) gatewayListView.getViewByPosition(singleRefreshIndex);
                if (processingGateway == null) {
                    processingGateway = gatewayView.getGateway();
                }

                gatewayView.onRefreshComplete();
                showToast(getString(isGatewayUpdateTimedOut ? R.string.my_devices_gateway_update_failed : R.string.my_devices_gateway_updated, AppUtils.getName(processingGateway)));
            }

            // Requests already sent with nothing left to queue mean either waiting for their
            // responses or, after a timeout, giving up and resetting.
            if (pendingGatewayIds.size() > 0) {
                if (isGatewayUpdateTimedOut) {
                    LAP.log(TAG, "processPendingGatewayRefresh", "No more gateways to refresh and timeout for config change. enabling interactions");
                    // no more refresh pending
                    resetState();
                } else {
                    // to check stop scan event
                    if (stopScanFlag) {
                        LAP.log(TAG, "processPendingGatewayRefresh", "Stopping Scan instead of waiting");
                        resetState();
                        return false;
                    }
                    // do some waiting
                    waitForResponse();
                }
            } else {
                LAP.log(TAG, "processPendingGatewayRefresh", "No more gateways to refresh. enabling interactions");
                // no more refresh pending
                resetState();
            }

            return false;
        }

        // to check stop scan event
        if (stopScanFlag) {
            LAP.log(TAG, "processPendingGatewayRefresh", "Stopping Scan");
            resetState();
            return false;
        }

        LAP.log(TAG, "processPendingGatewayRefresh", "processing Gateway with gatewayId=%s", refreshGatewayIds.get(0));
        // refreshGateway moves on to the next one if the gateway no longer exists
        return refreshGateway(UIAdapter.getInstance().getUiGateway(refreshGatewayIds.remove(0)));
    }

    /**
     * Refresh all gateways which are local
     *
     * @return <code>true</code> if a refresh request has been sent else <code>false</code>
     */
    private synchronized boolean refreshLocalGateway() {
        // The batch is built from refreshGatewayIds, so refreshGateways must have filled it first.
        ArrayList<String> gateways = new ArrayList<String>(refreshGatewayIds.size());
        ArrayList<String> plugins = new ArrayList<String>(refreshGatewayIds.size());
        // filter local gateways
        UIAdapter adp = UIAdapter.getInstance();
        for (String id : refreshGatewayIds) {
            UIGateway gateway = adp.getUiGateway(id);
            // Only local gateways other than FritzBox are sent, and all of them go in one
            // discovery request, listed by plugin.
            if (gateway != null && gateway.isLocal() == true && !"fritzbox".equals(gateway.getPlugin())) {
                plugins.add(gateway.getPlugin());
                gateways.add(id);
            }
        }
        // if no local gateway to refresh
        if (gateways.size() == 0) {
            return processPendingGatewayRefresh(false);
        }
        handler.removeCallbacks(refreshTimeout);
        // The batch ids move from the queue into pendingGatewayIds. The next config change then
        // clears them together.
        pendingGatewayIds.addAll(gateways);
        refreshGatewayIds.removeAll(gateways);

        // Config changes are ignored until discovery has finished and the result has been saved.
        // The SAVE and SKIP steps lift this.
        ignoreConfigChange = true;
        multipleGtwProcessing = true;
        isLocalDiscoveryInProgress = true;
        LAP.log(TAG, "refreshLocalGateway", "pendingGatewayIds.size()=%d", pendingGatewayIds.size());
        // request for refreshing the local gateways
        UIAdapter.getInstance().refreshMultipleLocalGateways(plugins, getApplicationContext());
        return true;
    }

    /**
     * Refresh the given gateway
     *
     * @param gateway UIGateway to be refreshed
     * @return <code>true</code> if a refresh request has been sent else <code>false</code>
     */
    private synchronized boolean refreshGateway(UIGateway gateway) {
        ignoreConfigChange = false;
        multipleGtwProcessing = false;
        processingGateway = gateway;

        // A missing gateway still counts as one finished refresh, so the count stays in step with
        // the queue.
        if (gateway == null) {
            pendingRefreshCount--;
            LAP.log(TAG, "refreshGateway", "Invalid gateway (null) passed. Moving to next one.");
            return processPendingGatewayRefresh(true);
        }

        //Reset the error message tracking for gateway
        if (processingGateway.isError()) {
            processingGateway.setError(false);
            requireListNotify = true;
        }

        handler.removeCallbacks(refreshTimeout);

        pendingGatewayIds.add(processingGateway.getGatewayId());

        // hdoug gateways record their id in the app data before the refresh request is sent.
        if (gateway.getPlugin().equalsIgnoreCase("hdoug")) {
            ApplicationManager.getInstance().getConfigManager().getAppDataModerator().setSupportGatewayIdForHunter(processingGateway.getGatewayId());
        }

        LAP.log(TAG, "refreshGateway", "pendingGatewayIds.size()=%d", pendingGatewayIds.size());
        if ("fritzbox".equals(processingGateway.getPlugin())) {
            refreshFritzBoz(REFRESH_FRITZBOZ);
        } else {
            UIAdapter.getInstance().refreshGateway(processingGateway, getApplicationContext());
        }

        // Only cloud gateways start the timeout here. Local refreshes move on through discovery
        // events.
        if (!processingGateway.isLocal()) {
            // Because to enable interaction during refresh and to handle orientation
            // events, application will send a message to the handler and
            // move to the next item in the queue.
            waitForResponse();
        }

        return true;
    }

    /**
     * FritzBox Gateway discovery on demand
     */
    private void refreshFritzBoz(int requestCode) {
        try {
            FritzBoxUtil fritzBoxUtil = new FritzBoxUtil();
            FritzBoxUtil.SessionInfo fritzBoxSessionInfo = fritzBoxUtil.getFritzSessionInfo();
            if (fritzBoxSessionInfo != null) {
                // A session id equal to this constant opens the FritzBox login screen. Any other
                // id is used directly to fetch devices.
                if ("0000000000000000".equals(fritzBoxSessionInfo.sessionId)) {
                    Intent intent = FritzBoxLoginActivity.getStartIntent(getApplicationContext(), fritzBoxSessionInfo.challenge, null);
                    startActivityForResult(intent, requestCode);
                    /// we will make refresh call from onActivityResult
                } else {
                    GetFritzDevices getFritzDevices = new GetFritzDevices(this);
                    getFritzDevices.execute(fritzBoxSessionInfo.sessionId);
                }
            } else {
                Toast.makeText(this, "Unable to retrieve session info from Fritz!Box.", Toast.LENGTH_LONG).show();
                fritzGatewayError(requestCode);

            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            if (e.getCause() instanceof UnknownHostException) {
                Toast.makeText(this, "Unable to discover Fritz!Box", Toast.LENGTH_LONG).show();
                fritzGatewayError(requestCode);
            } else {
                Toast.makeText(this, "Unknown exception occured while discovering Fritz!Box.", Toast.LENGTH_LONG).show();
                fritzGatewayError(requestCode);
            }
        }
    }

    /**
     * Fritzbox related error handling to start next gateway refresh
     */
    private void fritzGatewayError(int requestCode) {
        // During a FritzBox-first pull refresh a FritzBox failure still lets the other gateways
        // refresh. A failed single FritzBox refresh stops its row spinner and re-enables the
        // screen.
        if (requestCode == REFRESH_FRITZBOZ_AND_OTHERS) {
            isFritzBoxDiscoveryWithOther = false;
            refreshGateways(gatewayAdapter.getCount() - 1);

        } else {
            stopSpinny();
            enableInteraction();
        }
    }

    /**
     * Handling spinny to stop for single refresh on FritzBoz
     */
    private void stopSpinny() {

        // Uses singleRefreshIndex, so this is valid only for a single-row refresh.
        GatewayView gView = (GatewayView) gatewayListView.getViewByPosition(singleRefreshIndex);
        gView.onRefreshComplete();
        showToast(getString(R.string.my_devices_gateway_update_failed, AppUtils.getName(processingGateway)));
    }

    /**
     * Resets all local variables and enables user interaction
     */
    private void resetState() {
        pendingRefreshCount = 0;
        if (refreshGatewayIds != null) {
            refreshGatewayIds.clear();
        }
        pendingGatewayIds.clear();
        processingGateway = null;
        handler.removeCallbacks(refreshTimeout);
        titleBar.setTitle(R.string.device_discovery_title_available);
        enableInteraction();

    }

    /**
     * Start waiting for gateway response
     */
    private synchronized void waitForResponse() {
        long maxRefreshTime = REFRESH_TIMEOUT;
        if (singleRefresh) {
            maxRefreshTime = SINGLE_REFRESH_TIMEOUT;
        } else if (pendingGatewayIds.size() > 0 && (refreshGatewayIds == null || refreshGatewayIds.size() == 0)) {
            maxRefreshTime = SINGLE_REFRESH_TIMEOUT;
        }
        // Each firing of refreshTimeout counts one gateway as done and moves the queue on as a
        // failure. Callers cancel any earlier posting before sending a new request.
        handler.postDelayed(refreshTimeout, maxRefreshTime);
    }

    /**
     * Set header message to show to the user like notification clue
     *
     * @param msg to be shown
     */
    protected void showToast(final String msg) {
        // Reuses the clue view as a header message that hides itself after 5000 ms. The dismiss
        // button is hidden, so it cannot be dismissed by hand.
        clueMsg.setText(msg);
        gotIt.setVisibility(View.GONE);
        clue.setVisibility(View.VISIBLE);
        MyDeviceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clue.setVisibility(View.GONE);

            }
        }, 5000);
    }

    /**
     * Used to move to next gateways whose refresh is not started
     */
    private Runnable refreshTimeout = new Runnable() {
        @Override
        public void run() {
            // A timeout counts as one finished gateway, so the queue cannot stall on a response
            // that never arrives.
            pendingRefreshCount--;
            LAP.log(TAG, "run", "Refresh timed out");
            processPendingGatewayRefresh(true);
        }
    };

    private class GatewayComparator implements Comparator<String> {
        UIAdapter uiadp = UIAdapter.getInstance();

        @Override
        public int compare(String lhs, String rhs) {
            UIGateway paramLhs = uiadp.getUiGateway(lhs);
            UIGateway paramRhs = uiadp.getUiGateway(rhs);
            // Local gateways sort before cloud ones. Two local or two cloud gateways compare
            // equal.
            if (paramLhs.isLocal() && paramRhs.isLocal()) {
                return 0;
            }

            if (paramLhs.isLocal()) {
                return -1;
            }

            if (paramRhs.isLocal()) {
                return 1;
            }
            return 0;
        }
    }


    @Override
    public void fritzBoxLoginFailure() {

    }

    @Override
    public void fritzBoxGetDeviceFailure() {

    }

    @Override
    public void onItemAdded(int position) {

    }

    @Override
    public void onItemMoved(int srcPosition, int dstPosition) {

    }

    @Override
    public void onItemChanged(int position) {

    }
}
