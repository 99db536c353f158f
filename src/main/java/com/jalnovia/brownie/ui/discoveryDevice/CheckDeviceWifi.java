/*
 * Gates device discovery behind WiFi: the screen shows themed text and one button, and a tap
 * either prompts the user to enable WiFi or opens the discovery screen. The launch intents put a
 * color under a single extra key, either as an int code or as a theme object, plus an optional
 * plugin name. onCreate resolves these into one theme that colors the background, both texts and
 * the title bar. The plugin name later decides which extras the discovery screen receives. A
 * result for request code 9 carrying troubleshoot action 2 sends the user to the dashboard
 * instead.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.util.UiUtils;

import logi.BrownieButton;
import logi.BrownieTextView;
import logi.BrownieTheme;

/**
 * Asks the user to have WiFi enabled before starting device discovery.
 */

public class CheckDeviceWifi extends BrownieActivity {
    /**
     * Both start intents use this key, but getStartIntent stores an int and
     * getStartIntentForPlugin stores a theme, so onCreate checks the value's type before reading
     * it.
     */
    public static final String SWITCH_COLOR = "Color";
    private RelativeLayout checkWifiParent;
    private BrownieTextView checkWifiHeader;
    private BrownieTextView checkWifiBody;
    private BrownieButton checkWifiButton;
    /**
     * Stays 0 when no int color arrives, and 0 is then passed to BrownieTheme.getTheme.
     */
    private int buttonColorCode;
    /**
     * Null unless the intent carried a "Plugin" extra; it picks the branch in
     * navigateToDeviceDiscoverActivity.
     */
    private String pluginName;
    private BrownieDialog brownieDialog;
    private NetworkMonitor networkMonitor;
    private BrownieTheme.Theme theme;

    public static Intent getStartIntent(final Context context, final int color) {
        Intent starter = new Intent(context, CheckDeviceWifi.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an instance of this screen already in the task comes
        // forward and the activities above it are closed, rather than a second copy being stacked.
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra(SWITCH_COLOR, color);
        return starter;
    }

    public static Intent getStartIntentForPlugin(final Context context, final BrownieTheme.Theme buttonColor, String pluginName) {
        Intent starter = new Intent(context, CheckDeviceWifi.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra(SWITCH_COLOR, buttonColor);
        starter.putExtra("Plugin", pluginName);
        return starter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, the same order every title-bar screen in these files
        // uses; titleBar is used further down.
        showTitleBar = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_device_wifi);

        checkWifiParent = (RelativeLayout)findViewById(R.id.check_wifi_parent);
        checkWifiHeader = (BrownieTextView) findViewById(R.id.check_wifi_header);
        checkWifiBody = (BrownieTextView) findViewById(R.id.check_wifi_body);
        checkWifiButton = (BrownieButton) findViewById(R.id.check_wifi_footer);

        checkWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // networkMonitor is assigned only at the end of onCreate, but this runs on a tap,
                // after onCreate has returned.
                if (!networkMonitor.isWifiEnable()) {
                    UiUtils.showEnableWiFiDialog(CheckDeviceWifi.this);
                } else {
                    navigateToDeviceDiscoverActivity();
                }
            }

        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read as a plain Object because the key may hold either type; Bundle.getInt returns 0
            // for a missing or non-int value.
            Object colorExtra = extras.get(SWITCH_COLOR);
            if (colorExtra instanceof BrownieTheme.Theme) {
                theme = (BrownieTheme.Theme) colorExtra;
            } else {
                // Example: getStartIntent(ctx, 3) stores the int 3, so buttonColorCode becomes 3
                // and theme stays null until the check below.
                buttonColorCode = extras.getInt(SWITCH_COLOR);
            }
            if (extras.getString("Plugin") != null) {
                pluginName = extras.getString("Plugin");

            }
        }

        // Runs whenever no theme object arrived, including when there were no extras at all, so
        // the int code (0 by default) selects the theme.
        if (theme == null) {
            theme = BrownieTheme.getTheme(buttonColorCode);
        }

        checkWifiParent.setBackgroundColor(ContextCompat.getColor(this, theme.getBgColor()));
        checkWifiHeader.setTextColor(ContextCompat.getColor(this, theme.getFontColor()));
        checkWifiBody.setTextColor(ContextCompat.getColor(this, theme.getFontColor()));
        titleBar.setBackgroundColor(ContextCompat.getColor(this,
                theme.getBgColor()));

        networkMonitor = NetworkMonitor.getInstance(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9
                && resultCode == RESULT_OK) {
            // troubleshoot action 2 returns to the dashboard
            int action = data.getIntExtra(
                    "troubleshootaction", 0);
            if (action == 2) {
                showDashboard();
            }
        }
    }

    private void navigateToDeviceDiscoverActivity() {
        // With a plugin name, discovery gets that name and normal stacking; without one, it gets
        // ScanningFlow true and CLEAR_TOP.
        Intent intent = new Intent(getApplicationContext(), DeviceDiscoveryActivity.class);
        if (pluginName != null) {
            intent.putExtra("Plugin", pluginName);
        } else {
            intent.putExtra("ScanningFlow", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack, so pressing back from discovery
        // does not return to it.
        finish();
    }

    private void showDashboard() {
        Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
        // CLEAR_TOP brings an existing dashboard forward and closes every screen above it,
        // including this one.
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dashboardIntent);
        finish();
    }
}
