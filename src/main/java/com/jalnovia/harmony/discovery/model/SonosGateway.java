/*
 * Collects the Sonos devices found by an SSDP search and fetches each device's details on
 * background tasks. Once fetched, it keeps only the devices that have usable details. Each
 * setDiscoveryResponse call adds one device and submits its detail retrieval to the inherited
 * executorService. enumerate returns a Callable that waits for those futures, drops devices
 * lacking a model or name and those whose model names a Boost or Bridge unit, then yields this
 * gateway or null. retrieveFavorite posts a SOAP ContentDirectory Browse to each device in turn
 * and returns the first non-null response. Pairing and capability calls throw
 * UnsupportedOperationException.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.Logger;
import com.jalnovia.harmony.discovery.PairingMonitor;
import com.jalnovia.harmony.discovery.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class SonosGateway extends AbstractGateway {

    /**
     * Futures are appended in the same order as devices; setDiscoveryResponse writes this list and
     * the enumerate callable reads a copy of it.
     */
    private ArrayList<Future<AbstractDevice>> sonosDeviceFutures = new ArrayList<Future<AbstractDevice>>();

    public SonosGateway() {
        this.plugin = "sonos";
        this.udn = "sonos_static_udn";
        this.model = "Sonos";
        this.make = "Sonos";
        this.name = "Sonos";
        this.prio = 3;
        this.scanMethod = "ssdp";
    }

    /**
     * Builds an SSDP M-SEARCH for every service type, addressed to the standard multicast group;
     * MX: 2 lets responders delay their replies by up to two seconds.
     */
    public static byte[] getProbe() {
        String str = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: ssdp:all\r\n" +
                "\r\n";

        return str.getBytes();
    }

    @Override
    public Callable<Void> startPairing(PairingMonitor pairingMonitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopPairing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        // The list is created lazily on the first discovery response, so it stays null until one
        // arrives.
        if (this.devices == null) {
            this.devices = new ArrayList<AbstractDevice>();
        }

        Sonos device = new Sonos();
        device.setDiscoveryResponse(discoveryResponse);

        this.devices.add(device);
        // Detail retrieval starts at once; the future is kept so enumerate can wait for it.
        sonosDeviceFutures.add(executorService.submit(device.retrieveDetails()));
    }

    @Override
    public boolean isAvailable(String str) {
        // Matches devices by exact IP string equality; an empty or unset list means nothing is
        // available.
        if (null == this.devices || this.devices.size() == 0) {
            return false;
        }
        Iterator<AbstractDevice> iterator = this.devices.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().getIp().equals(str)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Callable<AbstractGateway> enumerate() {
        // Returns null instead of a Callable when no responses were received, so callers must
        // check for null before submitting.
        if (null == this.devices || this.devices.size() == 0) {
            return null;
        }
        return new Callable<AbstractGateway>() {
            public AbstractGateway call() throws Exception {
                // Works on a copy so that removals here leave the shared future list untouched.
                ArrayList<Future<AbstractDevice>> pending = new ArrayList<Future<AbstractDevice>>(sonosDeviceFutures);
                // Counts the devices at call time and polls repeatedly until that many futures
                // have been handled.
                int devicesLeft = devices.size();
                while (devicesLeft > 0) {
                    // Iterates over a snapshot because pending shrinks inside the loop.
                    for (Future<AbstractDevice> future: new ArrayList<Future<AbstractDevice>>(pending)) {
                        // remove succeeds only the first time, so each completed future is counted
                        // exactly once.
                        if (future.isDone() && pending.remove(future)){
                            try {
                                Sonos device = (Sonos) future.get();
                                String model = device.getModelName();
                                // drop devices without details, as well as Boost and Bridge units
                                if (model == null || device.getName() == null) {
                                    devices.remove(device);
                                }else if (Pattern.compile("(\\S*)(([Bb][Oo][Oo][Ss][Tt])|([Bb][Rr][Ii][Dd][Gg][Ee]))(\\S*)").matcher(model).find()) {
                                    // Reached when the model contains "boost" or "bridge" in any
                                    // letter case; for example "Sonos BOOST" matches, because find
                                    // searches anywhere in the model string.
                                    devices.remove(device);
                                }
                            } catch (Exception e) {
                                // If get fails, the device is left in the list but still counts as
                                // handled.
                                e.printStackTrace();
                            }
                            devicesLeft--;
                        }
                    }
                }


                // Null tells the caller that no usable Sonos device remains.
                return devices.size() == 0 ? null : SonosGateway.this;

            }
        };
    }

    public String retrieveFavorite() {
        if (devices != null && devices.size() > 0) {
            // A single-thread pool, and each request is awaited before the next device is tried,
            // so requests run one at a time.
            ExecutorService sonosExecutorService = Executors.newFixedThreadPool(1);;
            HashMap<String, String> headers = new HashMap<String, String> (2);
            headers.put("SOAPACTION", "urn:schemas-upnp-org:service:ContentDirectory:1#Browse");
            headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
            for (final AbstractDevice device: devices) {
                try {
                    Future<String> favoriteFuture = sonosExecutorService.submit(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Targets the device's ContentDirectory control URL, built from its IP
                            // and port, and browses the direct children of object FV:2.
                            return Utils.sendPost(String.format("http://%s:%s/MediaServer/ContentDirectory/Control", device.getIp(), device.getPort()),
                                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><RequestedCount>0</RequestedCount><Filter></Filter><ObjectID>FV:2</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><SortCriteria></SortCriteria><StartingIndex>0</StartingIndex>\n</u:Browse></s:Body></s:Envelope>",
                                    headers);
                        }
                    });
                    // Blocks without a timeout until this device answers or the request fails.
                    String response = favoriteFuture.get();
                    if (response != null) {
                        // The pool is shut down before returning so its thread does not linger.
                        sonosExecutorService.shutdownNow();
                        return response;
                    }
                } catch (Exception e) {
                    // A failure on one device is logged and the loop moves on to the next device.
                    Logger.debug("SononsGateway", "RetrieveFavorite", "Exception :" + convertPrintTraceToString(e));
                    e.printStackTrace();
                }
            }
            // Reached when every device failed or returned null, so the method returns null.
            sonosExecutorService.shutdownNow();
        }
        return null;
    }

    /**
     * Renders the full stack trace into a string so it can go through Logger.debug.
     */
    private String convertPrintTraceToString(Exception ex){
        final java.io.Writer writer = new java.io.StringWriter();
        final java.io.PrintWriter printWriter = new java.io.PrintWriter(writer);
        ex.printStackTrace(printWriter);
        return writer.toString();
    }

    @Override
    public void setCapabilities(DiscoveryResponse discoveryResponse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setData(HashMap<String, Object> hashMap) {}

    @Override
    public void updatePairStopped() {}

    @Override
    public int getIncompleteList() {
        // Reports the current device count, or 0 before any response has been received.
        return devices != null ? devices.size() : 0;
    }
}
