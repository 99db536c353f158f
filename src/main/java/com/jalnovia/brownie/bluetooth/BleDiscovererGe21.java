/*
 * Scans for BLE advertisements through BluetoothLeScanner and reports the first one that matches
 * the filter. scanLeDevice(true) schedules stopScanRunnable after SCAN_PERIOD and starts a
 * low-latency scan. scanCallback checks each result and, on a match, stops the scan through
 * scanLeDevice(false) and passes the device and product id to discoveryCallback. setFilter must
 * run before scanning, because the callback reads filter on every result.
 */
package com.jalnovia.brownie.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.text.TextUtils;

import com.jalnovia.analytics.LAP;

import java.util.List;

/**
 * <code><pre>
 * CLASS:
 *  Class to scan Bridges in LE devices for android API level 21 or above.
 *
 * RESPONSIBILITIES:
 *  Scan BLE device
 *
 * COLABORATORS:
 *  BleDiscoverer:
 *
 * USAGE:
 *  See each method.
 * </pre></code>
 */
public class BleDiscovererGe21 extends BleDiscoverer {


    private static final String TAG = "BleDiscovererGe21";

    private Handler handler;

    private BluetoothLeScanner leScanner;

    private ScanSettings settings;

    private BluetoothAdapter bluetoothAdapter;

    private BLEScanFilter filter;

    /**
     * Results without a scan record are dropped. When the filter address is non-empty, only the
     * address is compared, ignoring case. When it is empty, BleUtil.isProductDiscovered decides,
     * using the advertised service UUIDs and the raw record bytes.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            LAP.log(TAG, "scanCallback:onScanResult", "btDevice=%s", result.getDevice().toString());

            if (result.getScanRecord() != null) {
                if (!TextUtils.isEmpty(filter.getDeviceAddress()) && filter.getDeviceAddress().equalsIgnoreCase(result.getDevice().getAddress())) {
                    onDeviceMatched(result);
                } else if (TextUtils.isEmpty(filter.getDeviceAddress()) && BleUtil.isProductDiscovered(result.getScanRecord().getServiceUuids(), filter, result.getScanRecord().getBytes())) {
                    onDeviceMatched(result);
                }
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (ScanResult sr : results) {
                LAP.log(TAG, "scanCallback:onBatchScanResults", "sr.toString()=%s", sr.toString());
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            LAP.log(TAG, "scanCallback:onScanFailed", "errorCode=%d", errorCode);
        }

        // Stops the scan first, so the pending timeout is cancelled and the match is handled once.
        // The product id is then read from the hex form of the raw advertisement.
        private void onDeviceMatched(final ScanResult result) {
            scanLeDevice(false);

            BluetoothDevice btDevice = result.getDevice();
            String bleMessage = BleUtil.bytesToHexStr(result.getScanRecord().getBytes());
            String productId = BleUtil.getProductId(bleMessage);
            LAP.log(TAG, "scanCallback:onScanResult", "result.getRssi()=%d; btDevice.toString()=%s; ServiceUuids="
                    + result.getScanRecord().getServiceUuids(), result.getRssi(), btDevice.toString());
            discoveryCallback.onBridgeFound(btDevice, productId);
        }
    };

    BleDiscovererGe21(IBrownieDiscoveryCallback _discoveryCallback, BluetoothAdapter _bluetoothAdapter) {
        super(_discoveryCallback);
        // The LE scanner is fetched here and again on scan if still missing, so the adapter passed
        // in must be non-null.
        leScanner = _bluetoothAdapter.getBluetoothLeScanner();
        bluetoothAdapter = _bluetoothAdapter;
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one; stopScanRunnable is posted to it.
        handler = new Handler();
    }


    /**
     * Scans for Bridge
     *
     * @param enable boolean
     */
    @Override
    public void scanLeDevice(boolean enable) {
        if (leScanner == null)
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
            // A null filter list makes the system deliver every advertisement, so all matching
            // happens in scanCallback.
            leScanner.startScan(null, settings, scanCallback);
        } else {
            handler.removeCallbacks(stopScanRunnable);
            // Stopping is only attempted while the adapter is on. Otherwise the caller still
            // learns that the scan ended through onScanTimedout.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                leScanner.stopScan(scanCallback);
            else
                discoveryCallback.onScanTimedout();
        }
    }

    @Override
    public void setFilter(final BLEScanFilter filter) {
        this.filter = filter;
    }


    /**
     * Needs a non-null device-name array. A set address that differs from the device's, compared
     * case-sensitively here, rejects at once. Otherwise the result is true when some non-empty
     * name equals the device name, or when device is null and any name is non-empty. Example:
     * names {"", "Logi Bridge"} with a device named "Logi Bridge" give true; names {""} give
     * false.
     */
    private boolean matches(BluetoothDevice device) {
        if (!TextUtils.isEmpty(filter.getDeviceAddress()) && (device == null || !filter.getDeviceAddress().equals(device.getAddress())))
            return false;

        boolean deviceNameMatches = false;
        for (String deviceName : filter.getDeviceName()) {
            if (!TextUtils.isEmpty(deviceName) && (device == null || deviceName.equals(device.getName()))) {
                deviceNameMatches = true;
                break;
            }
        }
        return deviceNameMatches;
    }

    /**
     * Runs SCAN_PERIOD (60000 ms) after a scan starts unless scanLeDevice(false) removed it. It
     * reports onScanTimedout in both branches and stops the scan first only when the adapter is
     * on.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                leScanner.stopScan(scanCallback);
                discoveryCallback.onScanTimedout();
            } else {
                discoveryCallback.onScanTimedout();
            }
        }
    };
}
