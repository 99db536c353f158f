/*
 * Drives bridge pairing and reports the outcome to the caller. onCreate starts pairing through
 * DiscoveryManager, and the result arrives later through onEventReceived. On success it scans the
 * stored discovery result for a "hue" gateway and returns RESULT_OK with extras. A failure returns
 * RESULT_CANCELED, and a timeout simply finishes. The close icon stops pairing before finishing.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.DeviceDiscoveryResult;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.discovery.DiscoveryManager;
import com.jalnovia.brownie.event.EventManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import logi.BrownieToast;

public class PairHueBridgeActivity extends BrownieActivity {
    private static final String TAG = "PairHueBridgeActivity";

    private ConfigManager configManager;
    private ApplicationManager applicationManager;
    private DiscoveryManager discoveryManager;
    /**
     * Key of the first "hue" gateway with ingredients, passed back as "gatewayAdded"; it stays
     * null when no gateway qualifies.
     */
    private String addedGatewayID;
    /**
     * True when any "hue" gateway is in the discovery result, even one without ingredients.
     */
    private boolean isHuePaired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleBar = true;
        setContentView(R.layout.pair_hue_bridge_activity);
        titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
        titleBar.setBackgroundRes(R.color.lightBlack);
        applicationManager = ApplicationManager.getInstance();
        discoveryManager = applicationManager.getDiscoveryManager();
        discoveryManager.startPairingHueBridge();
        configManager = applicationManager.getConfigManager();

    }

    /**
     * Each handled branch needs both the matching event type and EVENT_COMPLETED; any other event
     * is ignored and the screen stays open.
     */
    @Override
    public void onEventReceived(short eType, short eStatus, Request requst,
                                final Response response, Exception exception) {
        // 5004 paired, 5005 failed, 5006 timed out; 1001 is the no-error status
        if (eType == EventManager.HUE_PAIRING_SUCCESSFUL
                && eStatus == EventManager.EVENT_COMPLETED) {

            LAP.log(TAG, "Pair Hue Successful", "eventStatus=" + eStatus);
            // The discovery scan must run before navigateToBack, which reads the two fields it
            // sets.
            getDiscoverDevices();
            navigateToBack();
        } else if (eType == EventManager.HUE_PAIRING_FAILED
                && eStatus == EventManager.EVENT_COMPLETED) {
            setResult(RESULT_CANCELED);
            finish();
            LAP.log(TAG, "Pair Hue Failed!!!", "eventStatus=Error");
            BrownieToast.showDebugToast(PairHueBridgeActivity.this,
                    "Hue pairing failed", Toast.LENGTH_SHORT);
        } else if (eType == EventManager.HUE_PAIRING_TIMEDOUT
                && eStatus == EventManager.EVENT_COMPLETED) {
            LAP.log(TAG, "Pair Hue Timeout!!!", "eventStatus=" + eStatus);
            // Unlike the failure branch, no result is set here, so the caller receives the default
            // RESULT_CANCELED.
            finish();
            BrownieToast.showDebugToast(PairHueBridgeActivity.this,
                    "Hue pairing timed out", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stops the pairing started in onCreate before leaving, then finishes with the default
            // canceled result.
            discoveryManager.stopPairingHueBridge();
            finish();
        }
    };


    /**
     * Sets isHuePaired for any "hue" gateway but stops only at one whose ingredients are non-null,
     * recording its key. With several candidates the pick follows the HashMap's iteration order,
     * which is unspecified. A missing result or gateway map leaves both fields untouched.
     */
    private void getDiscoverDevices() {
        DeviceDiscoveryResult deviceDiscoveryResult = configManager.getAppDataModerator().getDeviceDiscoveryResult();
        if (deviceDiscoveryResult == null) {
            return;
        }

        HashMap<String, Gateway> discoveredGateways = deviceDiscoveryResult.getGateways();
        if (discoveredGateways == null) {
            return;
        }
        Set<Map.Entry<String, Gateway>> gatewyEntrySet = discoveredGateways.entrySet();
        for (Map.Entry<String, Gateway> gatewayEntry : gatewyEntrySet) {
            if ("hue".equals(gatewayEntry.getValue().getPlugin())) {
                isHuePaired = true;
                if (gatewayEntry.getValue().getIngredients() != null) {
                    addedGatewayID = gatewayEntry.getKey();
                    break;
                }
            }
        }
    }

    /**
     * Each extra is added only when its field is set, so callers must handle a missing
     * "gatewayAdded" or "hueDiscovered"; RESULT_OK is returned either way.
     */
    private void navigateToBack() {
        Intent intent = new Intent();
        if (addedGatewayID != null) {
            intent.putExtra("gatewayAdded", addedGatewayID);
        }
        if (isHuePaired) {
            intent.putExtra("hueDiscovered", isHuePaired);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

}
