/*
 * Represents an Osram Lightify gateway found over mDNS and lists its lamps over a plain TCP
 * socket. setDiscoveryResponse must run first, because it stores the address that
 * connectAndFetchLamps connects to. enumerate wraps that fetch in a Callable, which hands the
 * resulting lamps to setDevices. The fetch sends one request, reads an 11-byte header carrying the
 * lamp count, then reads one 50-byte record per lamp. buildLightInfo turns each record into an
 * OsramLight through the static buildLampId, buildName and buildCaps helpers. Pairing is not
 * supported.
 */
package com.jalnovia.harmony.discovery.model;

import android.util.Log;

import com.jalnovia.harmony.discovery.PairingMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class OsramGateway extends AbstractGateway {
    /**
     * TCP port used for every lamp-list connection.
     */
    private static int OSRAM_PORT=4000;
    /**
     * Last fetched lamp list; it is kept between fetches and returned unchanged when a fetch
     * cannot replace it.
     */
    private ArrayList<AbstractDevice> mDeviceList;

    public OsramGateway() {
        super();
        mDeviceList= new ArrayList<AbstractDevice>();
        plugin="lightify";
        name="Osram Lightify";
        make="Osram";
        model="Lightify Gateway";
        prio = 1;
        scanMethod="mdns";
    }

    /**
     * No-op: lamp capabilities come from each lamp record in buildCaps, not from the discovery
     * response.
     */
    @Override
    public void setCapabilities(DiscoveryResponse response) {
        return;
    }

    @Override
    public void setData(HashMap<String, Object> map) {
        return;
    }

    /**
     * Not supported for OsramGateway
     */
    @Override
    public Callable<Void> startPairing(final PairingMonitor pairingMonitor) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for OsramGateway
     */
    @Override
    public void stopPairing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePairStopped() { return; }

    /**
     * Gateway host used by connectAndFetchLamps; it stays null until setDiscoveryResponse receives
     * a non-null response, and while null the fetch does nothing.
     */
    String address;

    /**
     * Set the discovery response for OsramGateway. For example:
     * <pre>
     *
     *     {
     *         "ip":"10.145.49.86",
     *
     *     }
     * </pre>
     *
     * @param response discovery response of the gateway
     */
    @Override
    public void setDiscoveryResponse(DiscoveryResponse response) {
        if (response != null) {
            address = response.getProperty("address");
            // Keeps only the text after the last slash, so a value such as "a/b/c" becomes "c";
            // the data map below still receives the unstripped value.
            if(address.indexOf("/") != -1){
                int lastIndex = address.lastIndexOf('/');
                address = address.substring(lastIndex+1,address.length());
            }
            ip = address;

            udn = response.getProperty("udn");
            // For example a udn of "x1" gives "Lightify-x1._http._tcp.local".
            serviceType = "Lightify-"+udn+"._http._tcp.local";

            data = new HashMap<String, Object>();
            data.put("ipAddr", response.getProperty("address"));
            data.put("serviceType", serviceType);
            data.put("scanMethod", "mdns");
        }
    }

    /**
     * Check for availability of gateway using ip
     * @param ip
     *
     * @return true if ip of gateway matches, else false
     */
    @Override
    public boolean isAvailable(String ip) {
        // Returns false until a discovery response has set ip; otherwise it requires an exact
        // string match.
        if (this.ip == null) return false;
        return this.ip.equals(ip);
    }


    /**
     * Enumerating the Lights for Osrom.
     *
     * @return instance of the callable
     */
    @Override
    public Callable<AbstractGateway> enumerate() {

        // The fetch runs only when the caller invokes call(), on the caller's thread, and it
        // blocks on network I/O; call() returns this gateway after passing the fetched list to
        // setDevices.
        return new Callable<AbstractGateway>() {
            @Override
            public AbstractGateway call() throws Exception {
                OsramGateway.this.setDevices(connectAndFetchLamps());
                return OsramGateway.this;
            }
        };

    }

    /**
     * Returns mDeviceList as it stands at the end. It is unchanged if address is null, the
     * connection fails or nothing is read. It may be only partly filled if an IOException,
     * including a read timeout, interrupts the lamp records, because the new list is created
     * before the records are read.
     */
    private ArrayList<AbstractDevice> connectAndFetchLamps() {

        Log.e("OsRom Light", "connectAndFetchLamps Stared Discovery Ligh");
        if(address !=null) {
            Socket socket = null;
            OutputStream outStream = null;
            InputStream inStream = null;
            int tries = 0;
            // Makes at most two connection attempts and sleeps one second after each failed
            // attempt, including the last one.
            while (socket == null && tries < 2) {
                try {
                    tries++;
                    socket = new Socket(address, OSRAM_PORT);
                    // Each blocking read below waits at most five seconds; a timeout raises an
                    // IOException that the outer catch handles.
                    socket.setSoTimeout(5000);

                } catch (IOException e) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }//while loop
            try {
                if (socket == null) {
                    Log.e("OsRom Light", "Socket connection failed");
                    throw new IOException("Socket connection failed");
                }
                byte[] fetch_all_payload = new byte[]{9 - 2, 0x00, 0x00, 0x13, 1, 0, 0, 0, (byte) 1};
                Log.e("OsRom Light", "Socket write started");
                outStream = socket.getOutputStream();
                outStream.write(fetch_all_payload, 0, fetch_all_payload.length);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("OsRom Light", "Socket write completed");
                inStream = socket.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int rxlen = inStream.available();
                Log.e("OsRom Light", "Socket response = " +rxlen);
                byte[] header = new byte[11];
                // Blocks for the header, up to the read timeout.
                int readLen = readFully(inStream, header, header.length);
                // If the gateway sends no reply, mDeviceList is not replaced and the previous list is
                // returned.
                if (readLen > 0) {
                    byte[] buf = new byte[128];
                    Log.e("OsRom Light", "reading response started");
                    // A header cut short by the end of the stream is rejected before mDeviceList
                    // is replaced, so the old list survives.
                    if (readLen < header.length) {
                        Log.e("OsRom Light", "readLen less tahn 11 ");
                        throw new IOException("Header data is not valid");
                    }
                    // The lamp count is a little-endian 16-bit value from header bytes 9 and 10;
                    // for example 3 and 1 give 3 + 1 * 256 = 259.
                    int numLamps = (header[9] & 0xFF) + (header[10] & 0xFF) * 256;
                    Log.e("OsRom Light", "Available Lamps ="+numLamps);
                    mDeviceList= new ArrayList<AbstractDevice>(numLamps);
                    AbstractDevice mLamp;
                    Log.e("OsRom Light", "connectAndFetchLamps "+numLamps);
                    while (numLamps > 0) {
                        int stateSize = 50;
                        // Each lamp record is read as exactly 50 bytes into a reused buffer.
                        readLen = readFully(inStream, buf, stateSize);
                        if (readLen < stateSize) {
                            throw new IOException("Lamp data is not valid");
                        }
                        Log.e("OsRom Light", "mLamp "+numLamps);
                        mLamp = buildLightInfo(buf);
                        mDeviceList.add(mLamp);
                        numLamps--;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes each stream that was opened and then the socket; close failures are
                // ignored so they cannot replace the result.
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ex) {
                    // ignore;
                }
            }
        }
        return mDeviceList;
                    }


    /**
     * Reads until len bytes are in b or the stream ends, and returns how many bytes arrived. A
     * short count means the stream ended, while a read timeout propagates as an exception.
     */
    private static int readFully(InputStream in, byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, total, len - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    /**
     * Returns null when state is null or shorter than 50 bytes. Otherwise it takes the id from
     * bytes 2 to 9, the name from 16 bytes at offset 26 and the capability type from byte 10.
     */
    private AbstractDevice buildLightInfo(byte[] state) {
        Log.e("OsRom Gateway", "buildLightInfo");

        OsramLight mLamp = null;
        if(state != null && state.length >= 50) {
            String lampId = buildLampId(state, 2, 8);
            String lampName = buildName(state, 26, 42);
            HashMap<String,Object> mCapabilities =buildCaps(state[10]);
            Log.e("OsRom Gateway", "LampId "+lampId);
            Log.e("OsRom Gateway", "lampName "+lampName);
            mLamp = new OsramLight(lampId, lampName, mCapabilities);

        }
        return mLamp;
    }


    /**
     * Renders length bytes from start as lowercase hex pairs joined by colons; for example bytes
     * 0x0A and 0xFF give "0a:ff". The buffer must hold start + length bytes.
     */
    public static String buildLampId(byte[] buffer, int start, int length) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < (start+length); ++i) {
            int c =buffer[i] & 0xff;
            sb.append(hexArray[c >>> 4]);
            sb.append(hexArray[c & 0x0f]);
            if (i < start + length - 1)  sb.append(':');

        }
        return sb.toString();
    }

    public static String buildName(byte[] buffer, int start,int length) {
        // Decodes 16 bytes with the platform default charset; trim removes leading and trailing
        // characters up to U+0020, which includes NUL bytes.
        String name=new String(buffer, start, 16);
        return name.trim();
    }

    /**
     * Builds a new map for each lamp. Type 1 gets on and tog, 2 adds brt and ctmp, 4 adds only
     * brt, and 8 adds brt and hue; 0x0a and any other value get all five flags.
     */
    public static HashMap<String, Object> buildCaps(byte type) {

        HashMap<String,Object> caps= new HashMap<String,Object>();
        switch (type) {
            case 1:
                caps.put("on",1);
                caps.put("tog",1);
                break;

            case 2:
                caps.put("on",1);
                caps.put("tog",1);
                caps.put("brt",1);
                caps.put("ctmp",1);
                break;

            case 4:
                caps.put("on",1);
                caps.put("tog",1);
                caps.put("brt",1);
                break;

            case 8:
                caps.put("on",1);
                caps.put("tog",1);
                caps.put("brt",1);
                caps.put("hue",1);
                break;

            case 0x0a:
                caps.put("on",1);
                caps.put("tog",1);
                caps.put("brt",1);
                caps.put("ctmp",1);
                caps.put("hue",1);

            default:
                caps.put("on",1);
                caps.put("tog",1);
                caps.put("brt",1);
                caps.put("ctmp",1);
                caps.put("hue",1);

        }

        return caps;
    }


    @Override
    public int getIncompleteList() { return 1; }
}
