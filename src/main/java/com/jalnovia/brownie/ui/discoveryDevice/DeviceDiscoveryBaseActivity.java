/*
 * Base for the discovery screens. Its onCreate fetches the discovery and config managers from the
 * ApplicationManager singleton and builds a private DiscoveryHelperClass, so subclasses must call
 * super.onCreate before using them. It also supplies a title bar whose left action goes back, and
 * empty callbacks for subclasses to override as needed.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.os.Bundle;
import android.view.View;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.IBaseInterface;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.discovery.DiscoveryManager;
import com.jalnovia.brownie.ui.discoveryDevice.interfaces.IDiscoverDevice;

public class DeviceDiscoveryBaseActivity extends BrownieActivity implements
        IDiscoverDevice, IBaseInterface {

    protected DiscoveryManager discoveryManager;
    protected ApplicationManager applicationManager;
    protected DiscoveryHelperClass discoveryHelperClass;
    /**
     * Null until the first onResume; the cast requires the Application object to be a Session, or
     * it throws ClassCastException.
     */
    protected Session mSession = null;
    protected ConfigManager configManager;
    /**
     * Delegates to onBackPressed, so the title bar follows whatever back handling a subclass
     * overrides.
     */
    protected View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private String TAG = "Device Discovery Base Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationManager = ApplicationManager.getInstance();
        discoveryManager = applicationManager.getDiscoveryManager();
        configManager = applicationManager.getConfigManager();
        discoveryHelperClass = new DiscoveryHelperClass();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSession = (Session) getApplication();
    }

    @Override
    public void updateTitleBar() {
        titleBar.setLeftResource(-1, onLeftResourceClick);
        titleBar.setTitle(getString(R.string.device_discovery_title_available));
    }

    /**
     * Empty defaults; a screen that extends this one and does not override them gets no action
     * from these calls.
     */
    @Override
    public void stopDeviceScan() {
    }

    @Override
    public void navigateToAddDiscoveryDeviceScreen() {
    }

    @Override
    public void navigateToManualAddDevice() {
    }

    @Override
    public void onNextClickListener() {
    }

    @Override
    public void onComplete() {
    }
}
