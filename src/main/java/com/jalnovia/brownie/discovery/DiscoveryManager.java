package com.jalnovia.brownie.discovery;

import android.content.Context;

import com.jalnovia.brownie.common.ILIPLogger;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.DiscoveredGateWay;
import com.jalnovia.harmony.discovery.DeviceScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Manager class to handle all the device scan and pairing logic. It is a facade between the Discovery module and the
 * view layer. Launch all the scan and pairing request to Discovery module
 * is done via {@link AppDataModerator.DiscoveryAdapter}
 */


public class DiscoveryManager {
    /**
     * Created by startScan on the caller's thread, so it stays null until the first startScan call.
     */
    private volatile DeviceScanner scanner;
    private AppDataModerator.DiscoveryAdapter discoveryAdapter;
    private DiscoveryHandler discoveryHandler = new DiscoveryHandler();
    private static DiscoveryManager instance;
    private List<DiscoveredGateWay> supportedGateWay;

    private DiscoveryManager() {

    }

    public static DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }

        return instance;
    }

    /**
     * Set discovery adapter
     */
    public void setDiscoveryAdapter(AppDataModerator.DiscoveryAdapter adapter) {
        // The adapter must not be null; the shared handler is registered on it so discovery
        // messages reach the event manager.
        discoveryAdapter = adapter;
        discoveryAdapter.setDiscoveryHandler(discoveryHandler);
    }



    /**
     * Start scanning asynchronously. Actual scan operation will be delegated to {@link DeviceScanner}
     */
    public void startScan(final ArrayList<String> scanFor, final Context context) {
        // Throws NullPointerException if setDiscoveryAdapter has not been called.
        Objects.requireNonNull(discoveryAdapter, "DiscoveryAdapter is null.");
        // Scanner setup runs on the caller's thread; only the scan itself runs in the background.
        // Each scan replaces the previous scanner, which is stopped first.
        if (scanner != null) {
            scanner.stopScan();
        }
        final DeviceScanner newScanner = new DeviceScanner();
        newScanner.setLoggerCallback(new ILIPLogger());
        newScanner.setContext(context);
        newScanner.setDiscoveredDeviceListener(discoveryAdapter);
        scanner = newScanner;
        new Thread() {
            @Override
            public void run() {
                newScanner.startScan(scanFor, discoveryAdapter.getGateways());
            }
        }.start();
    }

    /**
     * Stop scanning
     */
    public void stopScan() {
        Objects.requireNonNull(discoveryAdapter, "DiscoveryAdapter is null.");
        // Does nothing until startScan has created a scanner.
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Start pairing
     */
    public void startPairingHueBridge() {
        // Needs a prior startScan call.
        Objects.requireNonNull(scanner, "DeviceScanner is null.");
        scanner.startPairing("hue");
    }

    /**
     * Stop pairing
     */
    public void stopPairingHueBridge() {
        Objects.requireNonNull(scanner, "DeviceScanner is null.");
        scanner.stopPairing();
    }


    /**
     * Retrieves SONOS favorites through the current {@link DeviceScanner}.
     *
     * @return result of {@link DeviceScanner#retrieveSonosFavorites()}
     * @throws Exception if the scanner fails to retrieve them
     */
    public String retrieveSonosFavorite() throws Exception {
        Objects.requireNonNull(scanner, "DeviceScanner is null.");
        Objects.requireNonNull(discoveryAdapter, "DiscoveryAdapter is null.");

        return scanner.retrieveSonosFavorites();
    }

    public List<DiscoveredGateWay> getSupportedGateWay() {
        return supportedGateWay;
    }

    public void setSupportedGateWay(List<DiscoveredGateWay> supportedGateWay) {
        this.supportedGateWay = supportedGateWay;
    }

    public void clearInstance(){
        // The next getInstance builds a new manager; this object keeps its scanner, and startScan
        // on it throws.
        this.discoveryAdapter = null;
        instance = null;
    }
}
