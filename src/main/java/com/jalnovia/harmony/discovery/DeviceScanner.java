/*
 * Discovers devices on the local network for the plugin names in its string constants and reports
 * them to an IDiscoveredDeviceListener. startScan opens one UDP socket and starts a sender thread,
 * which repeats SSDP multicast probes and broadcast packets for 20 rounds. It also starts a
 * receiver thread that classifies every reply arriving on that same socket, and, for HUE, a thread
 * that queries a remote lookup service and pings the bridges it lists. For OSRAM, the sender
 * starts an NsdManager browse. Every match becomes a DiscoveryResponse fed to the shared
 * ScanResultBuilder. When the sender finishes it calls stopScan, which ends the receiver; the
 * receiver then waits on pending tasks and delivers the gateways and final scan results, which
 * retrieveSonosFavorites and startPairing later read.
 */
package com.jalnovia.harmony.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.jalnovia.harmony.discovery.exception.DiscoveryException;
import com.jalnovia.harmony.discovery.exception.MissingValueException;
import com.jalnovia.harmony.discovery.exception.ObjectNullOrEmptyException;
import com.jalnovia.harmony.discovery.listener.IDiscoveredDeviceListener;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.BelkinWemoGateway;
import com.jalnovia.harmony.discovery.model.DiscoveryResponse;
import com.jalnovia.harmony.discovery.model.HarmonyHubGateway;
import com.jalnovia.harmony.discovery.model.HueGateway;
import com.jalnovia.harmony.discovery.model.HunterDouglasGateway;
import com.jalnovia.harmony.discovery.model.LifxGateway;
import com.jalnovia.harmony.discovery.model.ScanResult;
import com.jalnovia.harmony.discovery.model.SonosGateway;
import com.jalnovia.harmony.discovery.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class DeviceScanner.
 */
public class DeviceScanner {

    private static final String TAG = "DeviceScanner";

    /** Philip Hue */
    public static final String HUE = "hue";
    /** Sonos */
    public static final String SONOS = "sonos";
    /** Hunter Douglas */
    public static final String HUNTER_DOUGLAS = "hdoug";
    /** Lifx */
    public static final String LIFX = "lifx";
    /** Belkin Wemo */
    public static final String BELKIN_WEMO = "wemo";
    /** Logitech Harmony Hub */
    public static final String HARMONY_HUB = "harmony";
    /** FRITZ!box */
    public static final String FRITZBOX = "fritzbox";
    /** OSRAM */
    public static final String OSRAM = "lightify";

    /**
     * ST header value that the receiver uses to classify an SSDP reply as SONOS.
     */
    private static final String SONOS_URN = "urn:schemas-upnp-org:device:ZonePlayer:1";
    /**
     * Multicast group the SSDP probes are sent to on SCAN_PORT. The system property
     * brownie.ssdp.host overrides it, and it is read once when the class loads.
     */
    private static final String SCAN_IP = System.getProperty("brownie.ssdp.host", "239.255.255.250");
    private static final int SCAN_PORT = 1900;
    /** Time to wait for device responses after the last probe has been sent. */
    private static int WAIT_TIME_FOR_DEVICES_TO_RESPOND = 5000;
    /**
     * Pause in milliseconds after every probe, after each full round and after starting the NSD
     * browse; it sets the pace of the whole scan (see the timing example in the sender).
     */
    private static int SLEEP_BETWEEN_SCAN_REQUESTS = 200;
    /** Marker identifying a Hunter Douglas hub response */
    private static final String HD_HUB_NAME = "FAEEECFFCNEIHFGCDDCODA";
    /**
     * ST header value that the receiver uses to classify an SSDP reply as BELKIN_WEMO.
     */
    private static final String BELKIN_WEMO_URN = "urn:Belkin:service:basicevent:1";
    /** The service type browsed via NSD when looking for Lightify gateways */
    private static final String SERVICE_TYPE = "_http._tcp.";
    /**
     * Service name that both NSD listeners skip instead of resolving or reporting it.
     */
    private static final String SERVICE_NAME = "Client Device";
    /**
     * ST header value for HARMONY_HUB replies.
     */
    private static  final String	 HARMONY_URN =   "urn:myharmony-com:device:harmony:1";
    /**
     * ST header value for HUE replies; the receiver also requires the reply text to contain
     * IpBridge.
     */
    private static  final String HUE_URN = "urn:schemas-upnp-org:device:basic:1";

    /**
     * Singleton handed the HUE gateways by startPairing; stopPairing throws while this is still
     * null.
     */
    private PairingMonitor pairingMonitor;
    /**
     * Plugin names of the current scan. The sender and receiver threads both read it, so startScan
     * assigns it before starting either thread.
     */
    private ArrayList<String> scanFor;
    /**
     * Volatile because stopScan writes it from any thread while the sender and receiver loops poll
     * it.
     */
    private volatile boolean mHasStopped;
    /**
     * Stays null until a scan finishes with a listener set, at which point it is taken from the
     * builder.
     */
    private ArrayList<ScanResult> scanResults;
    /**
     * Shared by the receiver, the ping tasks and the NSD resolve listener, which all add responses
     * to it. One instance serves every scan; startScan only updates its executor and paired
     * gateways.
     */
    private ScanResultBuilder scanResultBuilder = new ScanResultBuilder();
    /**
     * The receiver shuts this down at the end of each scan, so startScan replaces it when it is
     * found shut down.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private IDiscoveredDeviceListener discoveredDeviceListener;
    /**
     * Volatile because startScan creates it, stopScan closes it from any thread, and the receiver
     * sets it to null; sendProbe and the receiver check for null before use.
     */
    private volatile DatagramSocket mSocket;
    /**
     * Futures of the PingHue tasks; the receiver waits for all of them before collecting results.
     */
    private ArrayList<Future<Void>> futureDiscoveredHues;
    /**
     * Set by the receiver on a LIFX reply. From then on, the sender follows each LIFX probe with a
     * version request.
     */
    private volatile boolean isLifxDiscovered;
    /** Reference to Android NDSManager */
    private NsdManager mNsdManager;
    /** Listener registered with the NsdManager for the Lightify discovery */
    private DiscoveryListener lightifyDiscoveryListener;
    /** Reference to Android Application Context */
    private Context mContext;
    /** Flag to Determin Lightify Discovey Start */
    private boolean isStartDiscover;
    /** IP of DNS LookUp response Device*/
    private InetAddress hostAddressForOsramGateway;
    /** UDN of DNS LookUp response Device*/
    private String udnForOsramGateway;
    /** Timeout for Http Requests **/
    private static int CONNECTION_TIMEOUT = 5000;

    /** The logger callback. */
    private static IDiscoverLogger loggerCallback;

    /**
     * Sets the discovered device listener.
     *
     * @param discoveredDeviceListener
     *            the new discovered device listener
     *
     */
    public void setDiscoveredDeviceListener(IDiscoveredDeviceListener discoveredDeviceListener) {
        // Read only when the receiver finishes, so it must be set before the scan ends. While it
        // is null, no callbacks run and scanResults is not updated.
        this.discoveredDeviceListener = discoveredDeviceListener;

    }

    /**
     * Send probe using Discover Packet.
     *
     * @param ia
     *            the iA
     * @param discoverPacket
     *            the discover packet
     * @param port
     *            the port
     * @throws UnknownHostException
     *             the unknown host exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void sendProbe(InetAddress ia, byte[] discoverPacket, int port) throws UnknownHostException, IOException {

        // The packet wraps the whole array. It goes out through mSocket, so unicast replies come
        // back to the port the receiver is reading.
        DatagramPacket dclightify = new DatagramPacket(
                discoverPacket, discoverPacket.length,
                ia, port);
        // After a scan ends the receiver sets mSocket to null, so probes sent late are dropped
        // without an error.
        if(mSocket != null){
            mSocket.send(dclightify);
        }
    }

    /**
     * Gets the lifx lamp capabilities.
     *
     */
    private void getLifxLampCapabilities() {

        // Byte 23 holds the sequence. Its decimal text is parsed as hex, incremented and stored
        // back through hex text: byte 9 becomes 10, while byte 10 is read as 0x10 = 16 and becomes
        // 17.
        int packetSequence = Integer.valueOf(Byte.toString(LifxGateway.LIFX_GET_VERSION_PACKET[23]), 16);
        packetSequence++;
        try {
            // Byte.valueOf rejects results above 0x7F. For example, byte 127 gives "127", which is
            // 0x127 = 295, plus one is 296, and "128" then throws; a negative byte gives eight hex
            // digits and also throws. In both cases the catch resets the sequence to 0.
            LifxGateway.LIFX_GET_VERSION_PACKET[23] = (byte)Byte.valueOf(Integer.toHexString(packetSequence), 16);
        } catch(Exception e) {
            LifxGateway.LIFX_GET_VERSION_PACKET[23] = 0x00;
        }

        try {
            // Broadcast to brownie.broadcast.host, or the limited broadcast address by default, on
            // UDP port 56700; the replies are handled in the receiver's LIFX branch.
            sendProbe(InetAddress.getByName(System.getProperty("brownie.broadcast.host", "255.255.255.255")), LifxGateway.LIFX_GET_VERSION_PACKET, 56700);
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Start Scan
     *
     * @param scanFor
     *            the devices to scan for
     * @param pairedGateways
     *            the paired Gateways of current scan
     */
    public void startScan(ArrayList<String> scanFor, ArrayList<AbstractGateway> pairedGateways) {
        Logger.debug(TAG, "StartScan", "Requesting For Start Discovery Scan");

        // The list is accepted if at least one entry is a supported name, and other entries such
        // as FRITZBOX are ignored. [fritzbox] throws MissingValueException, while [fritzbox, hue]
        // scans only HUE.
        if (scanFor == null || scanFor.size() == 0) {

            throw new ObjectNullOrEmptyException("scanFor can not be null or empty.");
        } else if (!scanFor.contains(DeviceScanner.HUE) && !scanFor.contains(DeviceScanner.SONOS)
                && !scanFor.contains(DeviceScanner.LIFX) && !scanFor.contains(DeviceScanner.HUNTER_DOUGLAS)
                && !scanFor.contains(DeviceScanner.BELKIN_WEMO) && !scanFor.contains(DeviceScanner.HARMONY_HUB)
                && !scanFor.contains(DeviceScanner.OSRAM)) {
            throw new MissingValueException(String.format("Expected one of %s, %s, %s, %s, %s , %s or %s but received %s",
                    DeviceScanner.HUE, DeviceScanner.SONOS, DeviceScanner.LIFX, DeviceScanner.HUNTER_DOUGLAS, DeviceScanner.BELKIN_WEMO, DeviceScanner.HARMONY_HUB, DeviceScanner.OSRAM, scanFor.toString()));
        }

        // This must come before the threads start, because both read scanFor and the flag without
        // further synchronization.
        this.scanFor = scanFor;
        mHasStopped = false;
        // Lets the NSD browse start again for this scan.
        isStartDiscover = false;
        try {
            // The previous scan's receiver shut the pool down, so the builder would otherwise get
            // an executor that rejects tasks.
            if (executorService.isShutdown()) {
                executorService = Executors.newCachedThreadPool();
            }
            scanResultBuilder.setExecutorService(this.executorService);
            scanResultBuilder.setPairedGateways(pairedGateways);
            // Empties the previous scan's list, so methods that read it during the new scan find
            // no entries.
            if (null != scanResults) {
                scanResults.clear();
            }
            // Binds to any free local port. It must exist before the threads start, and replies
            // that arrive before the receiver reaches receive are queued on it.
            mSocket = new DatagramSocket();

            Thread mSsdpResponseThread = new Thread(mSsdpResponseRunnable);
            // Daemon threads do not keep the JVM alive on their own.
            mSsdpResponseThread.setDaemon(true);
            mSsdpResponseThread.start();

            Thread sendProbeThread = new Thread(mSendProbeRunnable);
            sendProbeThread.setDaemon(true);
            sendProbeThread.start();

            // Start a thread to dispatch pings to discovered hues
            if (scanFor.contains(DeviceScanner.HUE)) {
                // Runs on its own thread because discoverHueUpnp blocks on a network fetch and
                // then on the ping submissions.
                new Thread() {
                    public void run() {
                        DeviceScanner.this.discoverHueUpnp();
                    }
                }.start();
            }

        } catch (Exception ex) {
            // Setup failures, such as a socket that cannot be created, are only printed; no
            // callback fires, and threads not yet started never run.
            ex.printStackTrace();
        }
    }

    /**
     * Stop Discovery Scan
     */
    public void stopScan() {
        Logger.debug(TAG, "Stop Scan", "Requesting For Stop Discovery Scan");
        // The flag is set first so that when closing the socket makes receive throw, the receiver
        // sees the flag and leaves its loop instead of retrying.
        mHasStopped = true;

        if(mSocket != null){
            mSocket.close(); // break receiver thread
        }

        if (mNsdManager != null) {
            Logger.debug(TAG, "Stop Scan", "Requesting For Stop Lighity Scan");
            try {
                // NsdManager throws, for example, for a listener that is not registered; that is
                // only logged.
                mNsdManager.stopServiceDiscovery(lightifyDiscoveryListener);
            } catch (Exception e) {
                Logger.info(TAG, "Stop Scan", e.getLocalizedMessage());
            }
        }
        // Once this is null, DiscoveryListener stops resolving further services.
        mNsdManager = null;


    }

    /**
     * Retrieve Sonos Favorites
     *
     */
    public String retrieveSonosFavorites() throws Exception {
        // scanResults is only assigned at the end of a scan that had a listener set.
        if (scanResults == null) {
            throw new DiscoveryException("DD0003",
                    "scanResults are null.");
        }
        SonosGateway sonos = null;

        // Uses the first SONOS result and its first gateway. An empty gateway list makes get(0)
        // throw outside the try, so that exception is not wrapped.
        for (ScanResult scanRes : scanResults) {
            if (DeviceScanner.SONOS.equals(scanRes.getPluginName())) {
                sonos = (SonosGateway) scanRes.getGateways().get(0);
                break;
            }
        }

        if (sonos == null) {
            throw new DiscoveryException("DD0001",
                    "Sonos gateway is null");
        }

        String response = null;

        try {
            // Any failure here, including the DD0002 thrown for a null response, reaches the
            // caller wrapped in a plain Exception with the original as its cause.
            response = sonos.retrieveFavorite();

            if(response == null){
                throw new DiscoveryException("DD0002",
                        "scanResults are null.");
            }
        } catch (Exception e) {
            throw new Exception("Exception during retrieving Sonos favorites", e);
        }

        return response;
    }

    /**
     * Start Pairing
     *
     * @param pluginName
     *            the plugin name
     *
     */
    public void startPairing(String pluginName) {

        String methodName = "Starting Hue Pairing";

        Logger.debug(TAG, methodName, "Requesting For Hue Pairing");

        System.out.println("\n\n\nWaiting for pair\n\n\n");

        // Only HUE pairing is supported. This and the other precondition failures below throw a
        // RuntimeException with no message.
        if (!DeviceScanner.HUE.equals(pluginName)) {

            throw new RuntimeException();
        }

        // Requires a finished scan that stored its results.
        if (scanResults == null || scanResults.size() <= 0) {

            throw new RuntimeException();
        }
        boolean hueFound = false;
        for (ScanResult scanRes : scanResults) {
            if (DeviceScanner.HUE.equals(scanRes.getPluginName())) {

                ArrayList<AbstractGateway> gateways = scanRes.getGateways();

                // Configures the shared singleton with every gateway of the first HUE result and
                // with the current listener.
                pairingMonitor = PairingMonitor.getInstance();
                pairingMonitor.setGateways(gateways);
                pairingMonitor.setDiscoveredDeviceListener(discoveredDeviceListener);
                pairingMonitor.startPairing();
                hueFound = true;
                break;

            }
        }

        if (!hueFound) {

            throw new RuntimeException();
        }
    }

    /**
     * Stop Pairing
     *
     */
    public void stopPairing() {

        String methodName = "Stop Hue Pairing";

        Logger.debug(TAG, methodName, "Requesting For Stop Hue Pairing");

        // Throws if startPairing never reached a HUE result.
        if (pairingMonitor == null) {

            throw new RuntimeException();
        }

        pairingMonitor.stopPairing();
    }

    /**
     * Discover Hue gateways using UPnP
     *
     */
    private void discoverHueUpnp() {

        // Throws on a null response, unparsable JSON or an empty array. That exception surfaces at
        // get below, where it is printed, so no pings are sent.
        Callable<ArrayList<DiscoveredHueUpnp>> getHueJob = new Callable<ArrayList<DiscoveredHueUpnp>>() {
            public ArrayList<DiscoveredHueUpnp> call() throws Exception {

                // The URL comes from brownie.nupnp.url if that property is set; the request uses
                // CONNECTION_TIMEOUT milliseconds.
                String response = Utils.sendGet(System.getProperty("brownie.nupnp.url", "https://www.meethue.com/api/nupnp"), CONNECTION_TIMEOUT);
                ArrayList<DiscoveredHueUpnp> discoveredHues = null;
                JSONObject jsonObject = null;

                if (response == null) {
                    throw new Exception(String.format(
                            "discoverHueUpnp: Response from https://www.meethue.com/api/nupnp is null"));
                }

                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(response);
                } catch (Exception e) {
                    throw new Exception(String.format(
                            "discoverHueUpnp: Exception in creating JSONArray from %s.",
                            response));
                }

                int length = jsonArray.length();

                if (length == 0) {
                    throw new Exception(String.format(
                            "discoverHueUpnp: Length of JSONArray %s is 0.",
                            response));
                }

                discoveredHues = new ArrayList<DiscoveredHueUpnp>(length);

                for (int i = 0; i < length; i++) {
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Discard all entries without ip address
                        // or without id in jsoneArray
                        String ip = jsonObject.getString("internalipaddress");
                        // org.json getString throws when a key is missing, so such entries end in
                        // the empty catch below and are skipped.
                        String id = jsonObject.getString("id");
                        if (ip == null || id == null) {
                            continue;
                        }

                        DiscoveredHueUpnp hue = new DiscoveredHueUpnp();
                        hue.id = id;
                        hue.ip = ip;
                        discoveredHues.add(hue);
                    } catch (Exception ex) {

                    }

                }

                return discoveredHues;
            }
        };

        // A local pool, separate from executorService, so the receiver's shutdown of the shared
        // pool does not affect these tasks.
        ExecutorService threadPool = Executors.newCachedThreadPool();
        Future<ArrayList<DiscoveredHueUpnp>> getHueJobStatus = threadPool.submit(getHueJob);
        try {
            // Blocks this thread until the lookup finishes or fails.
            ArrayList<DiscoveredHueUpnp> discoveredHues = getHueJobStatus.get();
            if (discoveredHues != null) {
                int size = discoveredHues.size();
                if (size > 0) {
                    futureDiscoveredHues = new ArrayList<Future<Void>>(size);
                    for (DiscoveredHueUpnp hue : discoveredHues) {
                        // Each listed bridge is pinged to confirm it answers with the same bridge
                        // id.
                        PingHue pingHue = new PingHue(hue);

                        Future<Void> f = threadPool.submit(pingHue);
                        // Kept so the receiver waits for every ping before collecting results.
                        futureDiscoveredHues.add(f);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Lets the submitted pings finish but accepts no new tasks.
        threadPool.shutdown();

    }

    /** Running task continuously collecting all the device responses for scanned devices */
    private Runnable mSsdpResponseRunnable = new Runnable() {
        // One buffer is reused for every packet, and getData returns it. A datagram longer than
        // 1024 bytes is truncated to fit; the bytes past a shorter one are cleared after receive.
        private byte[] receiveData = new byte[1024];

        public void run() {
            try {
                // One packet object is reused for every receive.
                DatagramPacket response = new DatagramPacket(receiveData, receiveData.length);

                // The loop ends only through the flag. Closing the socket makes receive throw an
                // IOException, which is caught below, and then the flag is checked.
                while (!mHasStopped) {
                    if(mSocket != null){
                        try {
                            mSocket.receive(response);
                            // Without this, leftover bytes from an earlier, longer datagram would
                            // be matched by the header patterns and byte checks below.
                            java.util.Arrays.fill(receiveData, response.getLength(), receiveData.length, (byte) 0);

                            byte[] data = response.getData();
                            // The sender's address serves as the device IP in every branch below.
                            String host = response.getAddress().getHostAddress();

                            if(data != null){

                                // The HTTP path is taken only when one of the four SSDP plugins is
                                // requested. Otherwise even an HTTP reply falls through to the
                                // binary-packet branch.
                                if ((scanFor.contains(DeviceScanner.HUE) || scanFor.contains(DeviceScanner.SONOS)
                                        || scanFor.contains(DeviceScanner.BELKIN_WEMO) || scanFor.contains(DeviceScanner.HARMONY_HUB)
                                )
                                        && new String(data).startsWith("HTTP/1.1 200 OK")
                                        ) {
                                    String ssdpResponse = new String(data);
                                    String serviceType = null;
                                    String location = null;
                                    String usn = null;
                                    String uuid = null;
                                    DiscoveryResponse discoveryResponse = null;

                                    // The ST header must follow a line break, and the value runs
                                    // to the next whitespace: "\r\nST: urn:a:b\r\n" gives group 2
                                    // "urn:a:b".
                                    Matcher stAddr = Pattern.compile("[\n\r](ST:\\s*)(\\S*)[\n\r]").matcher(ssdpResponse);
                                    // Accepts three spellings of the header name, and group 3 is
                                    // the value.
                                    Matcher locAddr = Pattern.compile("((Location|location|LOCATION):\\s*)(\\S*)[\n\r]").matcher(ssdpResponse);

                                    // Replies without an ST header are ignored. Otherwise the
                                    // first matching branch, in the order HUE, SONOS, BELKIN_WEMO,
                                    // HARMONY_HUB, handles the reply.
                                    if (stAddr.find()) {
                                        serviceType = stAddr.group(2);

                                        if (scanFor.contains(DeviceScanner.HUE)
                                                && HUE_URN.equals(serviceType)
                                                && ssdpResponse.contains("IpBridge")
                                                ) {
                                            if (locAddr.find()) {
                                                locAddr.group(3);
                                            }
                                            // The udn is taken from the USN header
                                            Matcher usnAddr = Pattern.compile("(USN: \\s*)(\\S*)[\n\r]").matcher(ssdpResponse);
                                            // Unlike the other branches, this pattern needs at
                                            // least one space after "USN:", so a reply with
                                            // "USN:uuid..." leaves udn null.
                                            String udn = null;
                                            if (usnAddr.find()) {
                                                udn = usnAddr.group(2);
                                            }

                                            discoveryResponse = new DiscoveryResponse(3);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            discoveryResponse.setProperty("serviceType", serviceType);
                                            discoveryResponse.setProperty("udn", udn);
                                            discoveryResponse.setProperty("scanMethod", "ssdp");
                                            // scanMethod ssdp distinguishes these results from the
                                            // ones PingHue adds with nupnp.
                                            scanResultBuilder.addResult(DeviceScanner.HUE, discoveryResponse);
                                            Logger.debug(TAG, "run()", "Found hue!!!");
                                            Log.e(TAG,  "Found hue!!!");

                                        } else if (scanFor.contains(DeviceScanner.SONOS)
                                                && SONOS_URN.equals(serviceType)) {
                                            // location stays null if the reply has no Location
                                            // header.
                                            if (locAddr.find()) {
                                                location = locAddr.group(3);
                                            }
                                            Matcher usnAddr = Pattern.compile("(USN:\\s*)(\\S*)[\n\r]").matcher(ssdpResponse);
                                            if (usnAddr.find()) {
                                                usn = usnAddr.group(2);
                                            }

                                            discoveryResponse = new DiscoveryResponse(3);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            discoveryResponse.setProperty("serviceType", serviceType);
                                            discoveryResponse.setProperty("location", location);
                                            discoveryResponse.setProperty("usn", usn);
                                            scanResultBuilder.addResult(DeviceScanner.SONOS, discoveryResponse);
                                            Logger.debug(TAG, "run()", "Found Sonos!!!");
                                            Log.e(TAG,  "Found Sonos!!!");
                                        } else if (scanFor.contains(DeviceScanner.BELKIN_WEMO)
                                                && BELKIN_WEMO_URN.equals(serviceType)) {
                                            if (locAddr.find()) {
                                                location = locAddr.group(3);
                                            }

                                            Matcher usnAddr = Pattern.compile("(USN:\\s*)(\\S*)[\n\r]").matcher(ssdpResponse);
                                            if (usnAddr.find()) {
                                                usn = usnAddr.group(2);
                                            }

                                            discoveryResponse = new DiscoveryResponse(3);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            discoveryResponse.setProperty("serviceType", serviceType);
                                            discoveryResponse.setProperty("location", location);
                                            discoveryResponse.setProperty("usn", usn);
                                            scanResultBuilder.addResult(DeviceScanner.BELKIN_WEMO, discoveryResponse);
                                        } else if (scanFor.contains(DeviceScanner.HARMONY_HUB) &&
                                                HARMONY_URN.equals(serviceType)) {

                                            if (locAddr.find()) {
                                                location = locAddr.group(3);
                                            }
                                            // Splits the USN at "::urn:". For "USN:
                                            // uuid:1234::urn:a:b", group 3 gives uuid "1234" and
                                            // group 5 gives usn "a:b".
                                            Matcher usnAddr = Pattern
                                                    .compile("(USN:\\s*)(uuid:)(\\S*)(::urn:)(\\S*)[\n\r]")
                                                    .matcher(ssdpResponse);
                                            if (usnAddr.find()) {
                                                usn = usnAddr.group(5);
                                                uuid = usnAddr.group(3);
                                            }

                                            System.out.println("serviceType: "+serviceType);
                                            System.out.println("location: "+location);
                                            System.out.println("usn: "+usn);
                                            System.out.println("uuid: "+uuid);
                                            System.out.println("ip: "+host);

                                            Logger.debug(TAG, "run()", "Found Harmony hub!!!");
                                            discoveryResponse = new DiscoveryResponse(4);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            discoveryResponse.setProperty("serviceType", serviceType);
                                            discoveryResponse.setProperty("location", location);
                                            discoveryResponse.setProperty("usn", usn);
                                            discoveryResponse.setProperty("uuid", uuid);
                                            scanResultBuilder.addResult(DeviceScanner.HARMONY_HUB, discoveryResponse);

                                        }
                                    }
                                } else {
                                    // For non-HTTP packets, the marker text anywhere in the
                                    // payload identifies HUNTER_DOUGLAS. If the marker is present
                                    // but that plugin was not requested, the LIFX checks are
                                    // skipped.
                                    if (new String(data).contains(DeviceScanner.HD_HUB_NAME)) {
                                        if (scanFor.contains(DeviceScanner.HUNTER_DOUGLAS)) {
                                            DiscoveryResponse discoveryResponse = new DiscoveryResponse(0);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            Logger.debug(TAG, "run()", "Found HunterDouglas!!!");

                                            scanResultBuilder.addResult(DeviceScanner.HUNTER_DOUGLAS, discoveryResponse);
                                        }
                                    }else if ((scanFor.contains(DeviceScanner.LIFX))) {
                                        // The buffer is 1024 bytes, so indexes 32 and 33 are
                                        // always in range; for a shorter packet they read the
                                        // cleared zero bytes.
                                        if (data[0]== 88 && data[1]== 0x00 && data[32]== 107 && data[33] == 0x00) {
                                            //Lifx Discovered
                                            isLifxDiscovered = true;
                                            DiscoveryResponse discoveryResponse = new DiscoveryResponse(0);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            Logger.debug(TAG, "run()", "Found Lifx!!!");

                                            scanResultBuilder.addResult(DeviceScanner.LIFX, discoveryResponse);
                                        }
                                        else if (data[0]==0x30 && data[1]== 0x00 && data[32]== 0x21 && data[33] == 0x00) {	//StateVersion packet
                                            //To Get Model Number
                                            DiscoveryResponse discoveryResponse = new DiscoveryResponse(0);
                                            discoveryResponse.setIp(host);
                                            discoveryResponse.setRawResponse(data);
                                            // Recorded through addCapabilities instead of
                                            // addResult, so this reply does not count as a new
                                            // device.
                                            scanResultBuilder.addCapabilities(DeviceScanner.LIFX, discoveryResponse);

                                        }

                                    }


                                }
                            }
                        } catch (UnknownHostException e) {
                            // A failure on one packet is only printed, and the loop goes on to
                            // check the flag.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Scan stopped: release the socket and the Lightify service discovery
                if(mSocket != null){
                    // Sets mSocket to null so that sendProbe and later loops see the scan as over;
                    // the NSD browse is stopped just as in stopScan.
                    mSocket.close();
                }
                mSocket = null;
                if (mNsdManager != null) {
                    Logger.debug(TAG, "Stop Scan", "Requesting For Stop Lighity Scan");
                    try {
                        mNsdManager.stopServiceDiscovery(lightifyDiscoveryListener);
                    } catch (Exception e) {
                        Logger.info(TAG, "Stop Scan", e.getLocalizedMessage());
                    }
                }
                mNsdManager = null;
                if (futureDiscoveredHues != null) {
                    // Polls until every ping future is done. get only rethrows a task's failure,
                    // which is printed.
                    ArrayList<Future<Void>> pendingHues = new ArrayList<Future<Void>>(futureDiscoveredHues);
                    while (!pendingHues.isEmpty()) {
                        // Iterates over a snapshot, because removing from the list being iterated
                        // would throw ConcurrentModificationException.
                        for (Future<Void> f : new ArrayList<Future<Void>>(pendingHues)) {
                            try {
                                if (f.isDone()) {
                                    pendingHues.remove(f);
                                    f.get();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                }

                // With no listener set, none of this runs: gateways are not awaited and
                // scanResults keeps its previous value.
                if (discoveredDeviceListener != null) {
                    //wait for all abstract gateas to be available
                    //call gateway call back for all gateways
                    ArrayList<Future<AbstractGateway>> absGatewayFutures = scanResultBuilder.getAbstractGatewayFutures();
                    // Assigned before the callbacks, so the completion thread and later calls see
                    // this scan's list.
                    scanResults = scanResultBuilder.getScanResults();
                    if (absGatewayFutures != null) {
                        ArrayList<Future<AbstractGateway>> pendingGateways = new ArrayList<Future<AbstractGateway>>(absGatewayFutures);

                        // Polls until every gateway future reports done, then delivers the
                        // non-null ones.
                        while (!pendingGateways.isEmpty()) {
                            for (final Future<AbstractGateway> f : new ArrayList<Future<AbstractGateway>>(pendingGateways)) {
                                if (f.isDone()) {
                                    pendingGateways.remove(f);
                                    try {
                                        final AbstractGateway gateway = f.get();
                                        if (gateway != null) {
                                            // Each gateway is delivered on its own thread.
                                            // Callbacks may therefore run concurrently and in any
                                            // order, and may still be running when onScanComplete
                                            // fires.
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    discoveredDeviceListener.onGatewayDiscovered(gateway);
                                                }
                                            }
                                                    .start();
                                        }

                                    } catch (InterruptedException e) {
                                        // A gateway whose build failed is printed and skipped.
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Report completion on a separate thread
                    new Thread() {
                        @Override
                        public void run() {
                            Log.e(TAG, "On Scan Complete");
                            discoveredDeviceListener.onScanComplete(scanResults);
                        }
                    }.start();
                }

                // Tasks already submitted still finish; the next startScan creates a new pool.
                executorService.shutdown();

            } finally {
                // Repeats the release, so the socket and the NSD browse are freed even if an
                // unchecked exception escapes the code above.
                if(mSocket != null){
                    mSocket.close();
                }
                mSocket = null;
                if (mNsdManager != null) {
                    Logger.debug(TAG, "Stop Scan", "Requesting For Stop Lighity Scan");
                    try {
                        mNsdManager.stopServiceDiscovery(lightifyDiscoveryListener);
                    } catch (Exception e) {
                        Logger.info(TAG, "Stop Scan", e.getLocalizedMessage());
                    }
                }
                mNsdManager = null;
            }
        }
    };

    /** Background task sending the discovery probes */
    private Runnable mSendProbeRunnable = new Runnable() {

        public void run() {
            try {

                InetAddress addr = null;
                // Each round sends one probe per requested plugin, sends LIFX twice, pauses 200 ms
                // after each probe and pauses once more at the end. For [hue, sonos], a round
                // takes 3 × 200 = 600 ms, 20 rounds take 12 s, and the final 5 s wait brings the
                // scan to about 17 s.
                int repeat = 20;
                try {
                    // A lookup failure is only printed.
                    addr = InetAddress.getByName(SCAN_IP);
                } catch (UnknownHostException uhe) {
                    uhe.printStackTrace();
                }
                // Starts the NSD browse only when OSRAM is requested and only once per scan; it
                // needs setContext to have been called first.
                if(scanFor.contains(OSRAM) && isStartDiscover ==false) {
                    isStartDiscover=true;
                    mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
                    lightifyDiscoveryListener = new DiscoveryListener();
                    // Results arrive asynchronously through DiscoveryListener and
                    // MyResolveListener until stopScan stops the browse.
                    mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, lightifyDiscoveryListener);
                    try {
                        Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                    } catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                // Send probes
                for (int i = 0; i < repeat; ++i) {
                    try {
                        // The flag is checked before every probe, so stopScan takes effect within
                        // one pause.
                        if(mHasStopped) {
                            break;
                        }
                        if(scanFor.contains(LIFX)) {
                            // The same sequence increment as in getLifxLampCapabilities, applied
                            // to the discovery packet.
                            int packetSequence = Integer.valueOf(Byte.toString(LifxGateway.LIFX_GET_PACKET[23]), 16);
                            packetSequence++;
                            try {
                                LifxGateway.LIFX_GET_PACKET[23] = (byte)Byte.valueOf(Integer.toHexString(packetSequence), 16);
                            } catch(Exception e) {
                                LifxGateway.LIFX_GET_PACKET[23] = 0x00;
                            }
                            sendProbe(InetAddress.getByName(System.getProperty("brownie.broadcast.host", "255.255.255.255")), LifxGateway.LIFX_GET_PACKET, 56700);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            // After any LIFX reply, each discovery probe is followed by a version
                            // request.
                            if(isLifxDiscovered) {
                                if(mHasStopped) {
                                    break;
                                }
                                getLifxLampCapabilities();
                                try {
                                    Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                                } catch(InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        }

                        if(mHasStopped) {
                            break;
                        }
                        if (scanFor.contains(HARMONY_HUB)) {
                            sendProbe(addr, HarmonyHubGateway.getProbe(), SCAN_PORT);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }

                        if(mHasStopped) {
                            break;
                        }
                        if (scanFor.contains(HUE)) {
                            sendProbe(addr, HueGateway.getProbe(), SCAN_PORT);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }

                        if(mHasStopped) {
                            break;
                        }
                        if (scanFor.contains(SONOS)) {
                            sendProbe(addr, SonosGateway.getProbe(), SCAN_PORT);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }

                        if(mHasStopped) {
                            break;
                        }
                        if (scanFor.contains(BELKIN_WEMO)) {
                            sendProbe(addr, BelkinWemoGateway.getProbe(), SCAN_PORT);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }

                        if(mHasStopped) {
                            break;
                        }
                        if(scanFor.contains(LIFX)) {
                            int packetSequence = Integer.valueOf(Byte.toString(LifxGateway.LIFX_GET_PACKET[23]), 16);
                            packetSequence++;
                            try {
                                LifxGateway.LIFX_GET_PACKET[23] = (byte)Byte.valueOf(Integer.toHexString(packetSequence), 16);
                            } catch(Exception e) {
                                LifxGateway.LIFX_GET_PACKET[23] = 0x00;
                            }
                            sendProbe(InetAddress.getByName(System.getProperty("brownie.broadcast.host", "255.255.255.255")), LifxGateway.LIFX_GET_PACKET, 56700);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            if(isLifxDiscovered) {
                                if(mHasStopped) {
                                    break;
                                }
                                getLifxLampCapabilities();
                                try {
                                    Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                                } catch(InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        }

                        if(mHasStopped) {
                            break;
                        }
                        if(scanFor.contains(HUNTER_DOUGLAS)) {
                            // Broadcast on UDP port 137; the receiver recognizes replies by the
                            // marker text.
                            sendProbe(InetAddress.getByName(System.getProperty("brownie.broadcast.host", "255.255.255.255")), HunterDouglasGateway.HD_NETBIOS_PACKET, 137);
                            try {
                                Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                            } catch(InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }

                    } catch(UnknownHostException uhe) {
                        // A failed round is only printed, and the next round still runs.
                        uhe.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    try {
                        // The pause at the end of every round.
                        Thread.sleep(SLEEP_BETWEEN_SCAN_REQUESTS);
                    } catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(WAIT_TIME_FOR_DEVICES_TO_RESPOND);    // Wait for responses
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            finally {
                stopScan();    // Marks the scan stopped and closes the socket, ending the receiver loop.
            }
        }
    };
    /**
     * Contains the response of the Hue pinged device from UPnP
     */
    private class DiscoveredHueUpnp {
        /** bridge id */
        public String id;

        /** ip address */
        public String ip;

    }

    /**
     * Runnable object which responsible for ping hue device
     * from UPnP response
     */
    private class PingHue implements Callable<Void> {

        /** Hue device object (ip,bridge_id) */
        private DiscoveredHueUpnp discoveredHue;

        /**
         * Instantiates a new ping hue.
         *
         * @param hue
         *            the hue
         */
        public PingHue(DiscoveredHueUpnp hue) {
            discoveredHue = hue;
        }

        /**
         * Always returns null and swallows every exception, so the receiver's wait on these
         * futures never sees a failure.
         */
        public Void call() throws Exception {

            try {
                // Queries the bridge's config endpoint over plain HTTP at the listed IP.
                String url = String.format("http://%s/api/x/config", discoveredHue.ip);
                String response = Utils.sendGet(url, CONNECTION_TIMEOUT);

                if (response == null) {
                    return null;
                }
                JSONObject jsonResponse = new JSONObject(response);

                // Throws when the key is missing; the catch below then drops this bridge.
                String bridgeId = jsonResponse.getString("bridgeid");

                // Accepted only if the bridge reports the listed id, ignoring case: "abc123"
                // listed and "ABC123" reported match.
                if ((discoveredHue.id != null) && (discoveredHue.id.equalsIgnoreCase(bridgeId))) {
                    DiscoveryResponse discoveryResponse = new DiscoveryResponse(3);
                    discoveryResponse.setIp(discoveredHue.ip);
                    discoveryResponse.setProperty("serviceType", HUE_URN);
                    discoveryResponse.setProperty("udn", discoveredHue.id);
                    discoveryResponse.setProperty("scanMethod", "nupnp");
                    // Keyed under HUE, as the SSDP path is, with scanMethod nupnp.
                    scanResultBuilder.addResult(DeviceScanner.HUE, discoveryResponse);
                }
            } catch (Exception ex) {

            }

            return null;
        }

    }

    /**
     *  Resolves found Lightify services to obtain their host address.
     */
    private class MyResolveListener implements NsdManager.ResolveListener {

        /**
         * A failed resolve is only logged and adds no result.
         */
        public void onResolveFailed(NsdServiceInfo serviceInfo,int errorCode) {
            Log.e(TAG, "Resolve failed " + errorCode);
            Log.e(TAG, "serivce = " +serviceInfo);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Resolve Succeeded. " + serviceInfo);
            if (serviceInfo.getServiceName().equals(SERVICE_NAME)) {
                Log.d(TAG, "Same IP.");
                return;
            }

            serviceInfo.getPort();
            // These fields are overwritten by each resolved service.
            hostAddressForOsramGateway = serviceInfo.getHost();
            // Drops the first nine characters, the length of the marker that onServiceFound looks
            // for; a name made of the marker followed by A1B2 gives A1B2.
            udnForOsramGateway= serviceInfo.getServiceName().substring(9,serviceInfo.getServiceName().length());

            DiscoveryResponse discoveryResponse = new DiscoveryResponse(2);
            // The same host address fills both the ip and the address property.
            discoveryResponse.setIp(hostAddressForOsramGateway.getHostAddress());
            discoveryResponse.setProperty("udn",udnForOsramGateway);
            discoveryResponse.setProperty("address",hostAddressForOsramGateway.getHostAddress());
            scanResultBuilder.addResult(OSRAM, discoveryResponse);
        }
    }

    /**
     *  Listener Class for service lookup
     */
    private class DiscoveryListener implements NsdManager.DiscoveryListener {

        public void onServiceFound(NsdServiceInfo service) {
             /* Found a service */
            Log.d(TAG, "Service discovery success : " + service);
            Log.d(TAG, "Host = " + service.getServiceName());
            Log.d(TAG, "port = " + String.valueOf(service.getPort()));

            // The exact comparison includes the trailing dot of SERVICE_TYPE.
            if (!service.getServiceType().equals(SERVICE_TYPE)) {
                Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
            } else if (service.getServiceName().equals(SERVICE_NAME)) {
                Log.d(TAG, "Same machine: " + SERVICE_NAME);
            }else{
                Log.d(TAG, "Diff Machine : " + service.getServiceName());
                // Resolves only names containing the marker, and only while the browse is active,
                // because stopScan sets mNsdManager to null.
                if(service.getServiceName().indexOf("Lightify-") != -1 && mNsdManager != null) {
                    mNsdManager.resolveService(service, new MyResolveListener());
                }
            }
        }

        public void onDiscoveryStarted(String regType) {
            Log.d(TAG, "Service discovery started");
        }
        public void onServiceLost(NsdServiceInfo service) {
            // When the network service is no longer available.
            Log.e(TAG, "service lost" + service);
        }
        public void onDiscoveryStopped(String serviceType) {
            Log.i(TAG, "Discovery stopped: " + serviceType);
        }
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            mNsdManager.stopServiceDiscovery(this);
        }
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            mNsdManager.stopServiceDiscovery(this);
        }
    }

    /**
     * Sets a reference for context of Android Application
     * @param context
     *
     */
    public void setContext(Context context) {
        // Must be set before a scan that includes OSRAM, because the sender obtains NsdManager
        // from it.
        this.mContext = context;
    }

    /**
     * Sets the logger callback for plugin logging
     *
     * @param loggerCallback the logger callback
     */
    public void setLoggerCallback(IDiscoverLogger loggerCallback) {
        // The field is static, so setting it on any instance replaces the callback for all
        // instances.
        DeviceScanner.loggerCallback = loggerCallback;
    }

    /**
     * Gets the callback instance of type {@link IDiscoverLogger}
     *
     * @return the plugin logger callback
     */
    public static IDiscoverLogger getLoggerCallback() {
        return loggerCallback;
    }
}//class DeviceScanner
