package com.jalnovia.brownie.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.common.AppConstant;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.SetupStatus;
import com.jalnovia.brownie.data.model.SignInResponse;
import com.jalnovia.brownie.data.model.WifiNetwork;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BleDiscovererNotInstantiatedException;
import com.jalnovia.brownie.exception.BleTransportNotInstantiatedException;
import com.jalnovia.brownie.exception.BluetoothNotAccessibleException;
import com.jalnovia.brownie.exception.BluetoothNotInstantiatedException;
import com.jalnovia.brownie.exception.BluetoothNotSupportedException;
import com.jalnovia.brownie.exception.BrownieBluetoothException;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * <p>
 *     <b>CLASS:</b>
 *         Class to provide functionality needed to connect to bridge over BLE connection,
 *         such as: scanning, connecting, disconnecting and providing available Wi-Fi network list
 *         to connect to bridge over WIFI.
 * </p>
 * <code><pre>
 *
 * <b>RESPONSIBILITIES:</b>
 *         Connecting to and disconnecting from Bridge over the BLE,
 *         scan Bridge,
 *         fetch Wi-Fi SSID list and
 *         set Wi-Fi network to the connect Bridge.
 * <b>USAGE:</b>
 *         Get this instance using getInstance() method.
 * </pre></code>
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static BleManager instance = null;
    private BluetoothAdapter bluetoothAdapter;
    private BleDiscoverer bleDiscoverer;
    private Context context;
    private BleTransport bleTransport;
    private List<WifiNetwork> wifiNetworks;
    private String publicKey;
    private SetupStatus mSetupStatus;
    private BleMessageHandler bleMessageHandler;
    private String mProductId;
    private boolean isStopScan;
    /**
     * Holds one delayed message per request that was sent with a timeout, keyed by event type in
     * Message.what.
     */
    private final TimeoutHandler timeoutHandler ;

    /**
     * Constructor of BleManager.
     *
     * @param context the application context.
     */
    private BleManager(Context context) {
        this.bleMessageHandler = new BleMessageHandler(this);
        this.bleTransport = new BleTransport(context,bleMessageHandler);
        this.context = context;
        // discoveryCallback and bridgeDiscoveryCallback are field initializers, which run before
        // this body, so neither is null here. The TimeoutHandler binds to the Looper of the thread
        // making the first getInstance call.
        timeoutHandler = new TimeoutHandler(bridgeDiscoveryCallback);
    }

    /**
     * get an instance of BleManger.
     * The instance is created on the first call and reused afterwards.
     *
     * @param context the application context.
     * @return an instance of BleManager class.
     */
    public synchronized static BleManager getInstance(Context context) {
        // Only the first call's context is kept; contexts passed later are ignored.
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    /**
     * check if bluetooth is enabled on the phone
     *
     * @return true if bluetooth is enabled and false otherwise
     */
    public boolean isBluetoothEnabled() {
        try {
            // Refreshes bluetoothAdapter, which scanForBridge uses, so call this first. Failure to
            // get the service becomes BluetoothNotAccessibleException; a null adapter becomes
            // BluetoothNotSupportedException.
            final BluetoothManager bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        } catch (Exception ie) {
            throw new BluetoothNotAccessibleException(ie);
        }

        if (bluetoothAdapter == null) {
            throw new BluetoothNotSupportedException();
        }
        // bluetooth enabled
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }


        return true;
    }

    /**
     * scan for Bridges as per Filter passed, the first matched Bridge is connected to.
     *
     * @param filter BLEScanFilter
     */
    public void scanForBridge(BLEScanFilter filter) {
        LAP.log(TAG, "scanForBridge", "in");
        // Clears values from a previous bridge so getSetupStatus and getProductId do not report
        // them for the new one.
        mSetupStatus = null;
        mProductId = null;
        // intialize the scannner
        isStopScan = false;
        bleDiscoverer = new BleDiscovererGe21(discoveryCallback, bluetoothAdapter);
        bleDiscoverer.setFilter(filter);
        bleDiscoverer.scanLeDevice(true);
    }

    /**
     * Stop scanning for the Bridge
     */
    public void stopScanForBridge() {
        // isStopScan is cleared only by scanForBridge. Once set, later calls skip both the
        // discoverer stop and the exception below until the next scan starts.
        if (!isStopScan && bleDiscoverer != null)
            bleDiscoverer.stopScanForBridge();

        // The stop is attempted before the adapter check. An off or missing adapter then throws
        // only on the first such call.
        if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) && !isStopScan) {
            isStopScan = true;
            throw new BluetoothNotInstantiatedException();
        }
        if (bleDiscoverer == null) {
            throw new BleDiscovererNotInstantiatedException();
        }
    }


    /**
     * Method to scan for Button
     */
    public void scanForButton() {
    }

    /**
     * checks if the app is connected to Bridge via bluetooth
     *
     * @return true if connected and false otherwise
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated
     */
    public boolean isConnected() {
        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        }
        return bleTransport.isConnected();
    }

    /**
     * returns to latest paired bridge MAC
     *
     * @return bridge's mac address
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated
     */
    public String getPairedBridgeMac() {
        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        }
        return bleTransport.getPairedBridgeMac();
    }

    /**
     * Connects to the passed Bridge. This is an Asynchronous call.
     *
     * @param device BluetoothDevice (Bridge)
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated
     */
    public void connect(BluetoothDevice device) {
        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        } else {
            bleTransport.connect(device);
        }
    }

    /**
     * Disconnects the app from Bridge over the bluetooth and clears pending timeouts.
     *
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated
     */
    public void disconnect() {
        LAP.log(TAG, "Disconnect", "Ble Disconnected");

        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        } else {
            bleTransport.disconnect();
            // Drops every pending request timeout so none is reported after the link is closed.
            timeoutHandler.removeCallbacksAndMessages(null);
            mSetupStatus = null;
            mProductId = null;
        }

    }

    /**
     * Sets the security public key of Bridge.
     *
     * @param publicKey public key as a string
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * return to public key of Bridge.
     *
     * @return public key
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Sets the Bridge Setup Status details.
     *
     * @param setupStatus details about setup status of Bridge
     */
    void setSetupStatus(SetupStatus setupStatus) {
        this.mSetupStatus = setupStatus;
    }

    /**
     * Returns the Bridge Setup Status details.
     *
     * @return set up status details about setup status of Bridge
     */
    public SetupStatus getSetupStatus() {
        return mSetupStatus;
    }

    /**
     * This is an asynchronous operation to retrieve Wi-Fi network list (SSID).
     * The request times out after 90 seconds.
     *
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated.
     * @throws BrownieBluetoothException            - in case of other errors occur.
     */
    public void retrieveWifiNetworks() throws BleTransportNotInstantiatedException, BrownieBluetoothException {
        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        }
        Request request = new Request();
        // The event type is also the timeout message's what. After 90000 ms (90 s) without
        // removeHandler for 2003, event 2003 is reported with status 1003.
        request.setEventType(EventManager.BLE_SCAN_WIFI_NW);
        request.setUri("wifi.networks");
        // The body holds JSON members without enclosing braces, like the other request bodies
        // here.
        request.setBody("\"certificate\":true,\"mode\":\"station\"");
        request.setMsg(getHandlerMessage(EventManager.BLE_SCAN_WIFI_NW, AppConstant.RETRIEVE_WIFI_TIME_OUT));
        bleTransport.sendRequest(request);
    }

    /**
     * Reports event 2009 with status 1003 if not cancelled within 60 s.
     */
    public void fetchSetupStatus() {
        Request request = new Request();
        request.setEventType(EventManager.BRIDGE_SETUP_STATUS);
        request.setUri("setup.status");
        request.setMsg(getHandlerMessage(EventManager.BRIDGE_SETUP_STATUS, 60000));
        bleTransport.sendRequest(request);
    }

    /**
     * Reports event 2010 with status 1003 if not cancelled within 60 s.
     */
    public void stopWacMode(){
        Request request = new Request();
        request.setEventType(EventManager.BRIDGE_STOP_WAC_MODE);
        request.setUri("setup.wac-stop");
        request.setMsg(getHandlerMessage(EventManager.BRIDGE_STOP_WAC_MODE, 60000));
        bleTransport.sendRequest(request);
    }

    /**
     * Reports event 2011 with status 1003 if not cancelled within 60 s.
     */
    public void startWacMode(){
        Request request = new Request();
        request.setEventType(EventManager.BRIDGE_START_WAC_MODE);
        request.setUri("setup.wac-start");
        request.setMsg(getHandlerMessage(EventManager.BRIDGE_START_WAC_MODE, 60000));
        bleTransport.sendRequest(request);
    }

    /**
     * This is an asynchronous operation to retrieve IP address of connected Bridge.
     *
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated.
     * @throws BrownieBluetoothException            - in case of other errors occur.
     */
    public void retrieveIPAddress() throws BleTransportNotInstantiatedException, BrownieBluetoothException {
        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        }


        // No timeout message is attached, so a missing reply produces no timeout report.
        Request request = new Request();
        request.setEventType(EventManager.BLE_WIFI_STATUS);
        request.setUri("wifi.status");
        bleTransport.sendRequest(request);
    }

    public void sysLogRead() throws BleTransportNotInstantiatedException, BrownieBluetoothException {
        if (bleTransport == null) {
            throw new BleTransportNotInstantiatedException();
        }


        // Uses event type 2006 like retrieveIPAddress, and likewise has no timeout.
        Request request = new Request();
        request.setEventType(EventManager.BLE_WIFI_STATUS);
        request.setUri("sys.logread");
        bleTransport.sendRequest(request);
    }

    /**
     * This is an asynchronous operation to connect the Bridge to a Wi-Fi network.
     * The password is encrypted with the Bridge public key. The request times out after 60 seconds.
     *
     * @param wifiNetworkToConnect a wifi network to connect, the wifiNetworkToConnect needs to be chosen from
     *                             The list {@link List<WifiNetwork>} that was retrieved by the {@link #retrieveWifiNetworks()} command
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated
     *                                              or the public key is not set.
     */
    public void setWifiNetwork(WifiNetwork wifiNetworkToConnect) {
        // A missing public key is reported with the same exception as a missing transport.
        if (bleTransport == null || getPublicKey() == null) {
            throw new BleTransportNotInstantiatedException();
        }

        String password = wifiNetworkToConnect.getPassword();
        // A null or empty password is sent as an empty string, without encryption.
        if (TextUtils.isEmpty(password)) {
            password = "";
        } else if (getPublicKey() != null) {
            password = Utils.encryptData(getPublicKey(), password);
        } else {
            password = Utils.jsonEncoder(password);
        }

        String encType = "";
        // Only the first encryption type is sent; an empty list sends an empty string.
        if (wifiNetworkToConnect.getEncryption().size() > 0) {
            encType = wifiNetworkToConnect.getEncryption().get(0).toString();
        }
        Request request = new Request();
        request.setEventType(EventManager.BLE_SET_WIFI_NW);
        request.setUri("wifi.connect");
        // Only the SSID passes through jsonEncoder; encType and the password are inserted as they
        // are.
        request.setBody(String.format("\"encryption\":\"%s\",\"password\":\"%s\",\"ssid\":\"%s\"",
                encType, password, Utils.jsonEncoder(wifiNetworkToConnect.getSsid())));

        // Reports event 2004 with status 1003 if not cancelled within 60 s.
        request.setMsg(getHandlerMessage(EventManager.BLE_SET_WIFI_NW, AppConstant.SET_WIFI_TIME_OUT));
        bleTransport.sendRequest(request);
    }

    public void setBridgeEnvironmentConfig() {
    }

    /**
     * API for Provisioning Bridge.
     *
     * @param signInResponse  log1n response object {@link SignInResponse} which contains all
     *                        log1n related information.
     * @throws BleTransportNotInstantiatedException in case {@link BleTransport} class was not instantiated.
     * @throws BrownieBluetoothException            in case of other errors occur.
     */
    public void initiateBridgeProvision(final SignInResponse signInResponse) throws BleTransportNotInstantiatedException, BrownieBluetoothException {

        if (null == signInResponse) {
            throw new NullPointerException("signInResponse is null.");
        }

        if (bleTransport == null || getPublicKey() == null) {
            throw new BleTransportNotInstantiatedException();
        }

        String aT = "";
        if (getPublicKey() != null) {
            // The access token is encrypted with the bridge public key. The other provisioning
            // fields are inserted into the body as they are.
            aT = Utils.encryptData(getPublicKey(), signInResponse.getAccessToken());
        } else {
            aT = signInResponse.getAccessToken();
        }

        Request request = new Request();
        request.setEventType(EventManager.BLE_BRIDGE_PROVISION);
        request.setUri("setup.provision");
        request.setBody(String.format("\"provToken\":\"%s\",\"susUrl\":\"%s\",\"susCh\":\"%s\",\"ws\":\"%s\",\"fbUrl\":\"%s\"",
                aT, signInResponse.getSusUri(), signInResponse.getSusChannel(), signInResponse.getWebServiceUri(), signInResponse.getDatabaseUri()));
        // Reports event 2005 with status 1003 if not cancelled within 90 s.
        request.setMsg(getHandlerMessage(EventManager.BLE_BRIDGE_PROVISION, AppConstant.PROVISION_BRIDGE_TIME_OUT));
        bleTransport.sendRequest(request);
    }

    /**
     * This is for wac support
     *
     * @param bridge     bridge with all details
     * @param ssid       ssid of the network
     * @param password   password of the network
     */

    public void setWifiNetwork(final Bridge bridge, final String ssid, final String password) {

    }

    public List<WifiNetwork> getWifiNetworks() {
        return wifiNetworks;
    }


    public void setWifiNetworks(final List<WifiNetwork> wifiNetworks) {
        this.wifiNetworks = wifiNetworks;
        // Null or empty lists are stored as passed. Otherwise the caller's list is sorted in place
        // and a new, de-duplicated list is stored.
        if (wifiNetworks != null && wifiNetworks.size() > 0) {
            // sort the list based on the signal strength
            Collections.sort(wifiNetworks, new Comparator<WifiNetwork>() {
                @Override
                public int compare(WifiNetwork o1, WifiNetwork o2) {
                    // Reversed arguments give descending order: strengths 3, 9, 5 become 9, 5, 3.
                    return Double.compare(Double.parseDouble(o2.getSignalStrength()), Double.parseDouble(o1.getSignalStrength()));
                }
            });
            // remove dup, keeping the sorted order
            LinkedHashSet<WifiNetwork> hs = new LinkedHashSet<WifiNetwork>(wifiNetworks);
            // Of WifiNetworks that are equal, LinkedHashSet keeps the first, which after the sort
            // is the strongest one.
            this.wifiNetworks = new ArrayList<>(hs);
        }
    }

    /**
     * Returns the product identifier of the discovered Bridge.
     *
     * @return Product Identifier
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * The discovery callback object
     * This callback will be called in case failure happened
     * or response is success.
     */
    private IBrownieDiscoveryCallback discoveryCallback = new IBrownieDiscoveryCallback() {
        @Override
        public void onBridgeFound(final BluetoothDevice device, final String productIdentifier) {
            // The product id is stored before connecting, so getProductId already returns it while
            // the connection is being made.
            mProductId = productIdentifier;
            connect(device);
        }




        @Override
        public void onButtonFound(final BluetoothDevice device) {

        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan and a timed-out scan share event type 2001 and are told apart by
            // status 1002 and 1003.
            Response response = new Response();
            response.setEventType(EventManager.BLE_CONNECTED);
            response.setEventStatus(EventManager.EVENT_ERROR);
            LAP.error(TAG, "onScanFailed", "E0001", "Ble onScanFailed");
            bleMessageHandler.handleMessage(null, response);
        }

        @Override
        public void onScanTimedout() {
            Response response1 = new Response();
            response1.setEventType(EventManager.BLE_CONNECTED);
            response1.setEventStatus(EventManager.EVENT_TIMEOUT);
            bleMessageHandler.handleMessage(null, response1);
            LAP.error(TAG, "onScanTimeout", "E0002", "Ble ScanTimeout");
        }
    };

    /**
     * Request timeouts arrive here with the request's event type as eventType. Both methods
     * forward the same response to bleMessageHandler.
     */
    private IBrownieDiscoveryTimeoutCallback bridgeDiscoveryCallback = new IBrownieDiscoveryTimeoutCallback() {
        @Override
        public void onScanTimedout(short eventType,short eventSubType) {
            Response response1 = new Response();
            response1.setEventType(eventType);
            response1.setEventStatus(eventSubType);
            bleMessageHandler.handleMessage(null, response1);
        }

        @Override
        public void onScanFailed(short eventType,short eventSubType) {
            Response response1 = new Response();
            response1.setEventType(eventType);
            response1.setEventStatus(eventSubType);
            bleMessageHandler.handleMessage(null, response1);
        }
    };

    /**
     * Removes every pending timeout with this event type, so outstanding requests of the same type
     * are cancelled together.
     */
    public void removeHandler(Message message) {
        LAP.log(TAG, "Remove Handler", "Message : " + message.what);
        timeoutHandler.removeMessages(message.what);
    }

    private Message getHandlerMessage(int what, int delayTime) {
        // what is the event type. The message is returned for Request.setMsg, and passing it to
        // removeHandler cancels this timeout.
        Message message = Message.obtain(timeoutHandler, what);
        timeoutHandler.sendMessageDelayed(message, delayTime);
        LAP.log(TAG, "SetandGetHandlerMessage", "Message : " + message.what);
        return message;
    }

    /**
     * Static, so it holds no reference to BleManager and reports only through the callback.
     */
    private static class TimeoutHandler extends Handler {
        final IBrownieDiscoveryTimeoutCallback callback;

        TimeoutHandler(IBrownieDiscoveryTimeoutCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Event types here go up to 2011 and fit in a short, so the cast keeps their value.
            LAP.log(TAG, "onScanTimedout", "Message : " + msg.what);
            // the request event type is reported with a timeout status
            callback.onScanTimedout((short) msg.what, EventManager.EVENT_TIMEOUT);

        }
    }
}
