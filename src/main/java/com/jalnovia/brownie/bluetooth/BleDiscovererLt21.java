/*
 * Scans for BLE advertisements with BluetoothAdapter.startLeScan and reports the first device that
 * matches the filter. scanLeDevice(true) schedules stopScanRunnable after SCAN_PERIOD and starts
 * the scan. leScanCallback checks each advertisement and, on a match, stops the scan and hands the
 * device and product id to discoveryCallback. setFilter must be called before scanning, because
 * the callback reads filter on every advertisement.
 */
package com.jalnovia.brownie.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.text.TextUtils;

import com.jalnovia.analytics.LAP;

/**
 * <code><pre>
 * CLASS:
 *  Class to scan Bridges in LE devices for below android API level 21.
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
public class BleDiscovererLt21 extends BleDiscoverer {


    private static final String TAG = "BleDiscovererLt21";

    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;

    private BLEScanFilter filter;

    /**
     * A non-empty filter address is compared with the device address, ignoring case. Only when the
     * address is empty are service UUIDs parsed from the raw scanRecord by BleUtil.parseFromBytes
     * and passed, with the record, to BleUtil.isProductDiscovered.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            LAP.log(TAG, "leScanCallback:onLeScan", "device.toString()=%s; device.getName()=%s", device.toString(), device.getName());


            if (!TextUtils.isEmpty(filter.getDeviceAddress()) && filter.getDeviceAddress().equalsIgnoreCase(device.getAddress())) {
                onDeviceMatched(device, scanRecord);
            } else if (TextUtils.isEmpty(filter.getDeviceAddress()) && BleUtil.isProductDiscovered(BleUtil.parseFromBytes(scanRecord), filter, scanRecord)) {

                onDeviceMatched(device, scanRecord);
            }


        }

        // Stopping first cancels the pending timeout and ends further callbacks before the product
        // id is read from the hex form of the record.
        private void onDeviceMatched(BluetoothDevice device, byte[] scanRecord) {
            scanLeDevice(false);

            String bleMessage = BleUtil.bytesToHexStr(scanRecord);

            String productId = BleUtil.getProductId(bleMessage);
            discoveryCallback.onBridgeFound(device, productId);
        }

    };

    BleDiscovererLt21(IBrownieDiscoveryCallback _discoveryCallback, BluetoothAdapter _bluetoothAdapter) {
        super(_discoveryCallback);
        bluetoothAdapter = _bluetoothAdapter;
        handler = new Handler();
    }


    /**
     * Scans for Bridge
     *
     * @param enable boolean
     */
    @Override
    public void scanLeDevice(boolean enable) {
        if (enable) {
            handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            handler.removeCallbacks(stopScanRunnable);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    public void setFilter(final BLEScanFilter filter) {
        this.filter = filter;
    }

    /**
     * Fires SCAN_PERIOD (60000 ms) after a start unless scanLeDevice(false) removed it. It stops
     * the scan and reports a timeout without checking the adapter state.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
            discoveryCallback.onScanTimedout();
        }
    };
}
