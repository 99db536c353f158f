/*
 * Connects the app's BleTransport to a BridgeStandIn under Robolectric and checks the packet
 * framing from both ends: requests the bridge records after decoding, replies the transport hands
 * back decoded, a write the radio refuses, and a locked bridge refusing provisioning through the
 * BleManager flow. The handler built in connect() appends every response to the shared replies
 * list, and send() waits for that list to grow. A test must therefore call connect() before send()
 * and read only the newest reply. Each test uses its own bridge address, so each gets a fresh
 * device and GATT connection.
 */
package com.jalnovia.brownie.bluetooth;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.model.SignInResponse;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.exception.BrownieBluetoothException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/** The packet framing both ways and the bridge-locked reply that the bridge setup (J16-J18) rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleTransportTest {

    /**
     * Filled by the handler in connect(); the first entry is the connection event and later
     * entries follow the send() calls in order.
     */
    private final List<Response> replies = new ArrayList<>();
    /**
     * Fixed seed, so the random words, and with them every packet split, repeat from run to run.
     */
    private final Random random = new Random(7);

    @BeforeClass
    public static void standInsUp() {
        Host.up();
    }

    /**
     * Turns Bluetooth on, connects straight to the bridge's device with no scan, and idles until
     * exactly one reply has arrived with event type 2001, the one this wait names connected; a
     * second reply or another type keeps the wait from ending.
     */
    private BleTransport connect(BridgeStandIn bridge) {
        Host.bluetoothOn();
        BleTransport transport = new BleTransport(Host.app(), new AbstractMessageHandler() {
            @Override
            public void handleMessage(Request request, Response response) {
                replies.add(response);
            }

            @Override
            public void handleError(Request request, Response response, Exception e) {
            }
        });
        transport.connect(bridge.device());
        Host.idleUntil("connected", () -> replies.size() == 1 && replies.get(0).getEventType() == 2001);
        return transport;
    }

    /**
     * Lowercase letters a to z drawn from the seeded random, exactly length characters long.
     */
    private String word(int length) {
        StringBuilder word = new StringBuilder();
        while (word.length() < length) {
            word.append((char) ('a' + random.nextInt(26)));
        }
        return word.toString();
    }

    /**
     * Sends one request with event type 2004 and the given uri and body, idles until the reply
     * count passes the count taken before sending, and returns the newest reply.
     */
    private Response send(BleTransport transport, String uri, String body) {
        Request request = new Request();
        request.setEventType((short) 2004);
        request.setUri(uri);
        request.setBody(body);
        int before = replies.size();
        transport.sendRequest(request);
        Host.idleUntil("the reply to " + uri, () -> replies.size() > before);
        return replies.get(replies.size() - 1);
    }

    @Test
    public void requestsOfEveryLengthReachTheBridgeWhole() {
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0B", "0001");
        BleTransport transport = connect(bridge);
        // 40 lengths of incompressible text: every split into 18-byte packets, the last one full or not
        for (int length = 1; length <= 40; length++) {
            String ssid = word(length);
            send(transport, "wifi.connect", "\"encryption\":\"\",\"password\":\"\",\"ssid\":\"" + ssid + "\"");
            // The bridge records a command only after reassembling and inflating it, and throws on
            // any bad packet or size mismatch, so a framing error fails the test before these
            // checks; the last recorded command is the one just sent.
            JsonObject received = bridge.received.get(bridge.received.size() - 1);
            assertEquals("wifi.connect", received.get("cmd").getAsString());
            assertEquals(ssid, received.getAsJsonObject("data").get("ssid").getAsString());
        }
    }

    @Test
    public void repliesOfEveryLengthReachThePhoneWhole() {
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0C", "0001");
        BleTransport transport = connect(bridge);
        List<String> sent = new ArrayList<>();
        for (int length = 1; length <= 18; length++) {
            String ssid = word(length);
            // Each round adds one network whose strength equals the round number, so the reply
            // grows by one network per round and must list every name in the order added.
            bridge.network(ssid, length, null);
            sent.add(ssid);
            Response reply = send(transport, "wifi.networks", null);
            JsonArray networks = JsonParser.parseString(reply.getResponseBody()).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonArray("networks");
            List<String> got = new ArrayList<>();
            networks.forEach(network -> got.add(network.getAsJsonObject().get("ssid").getAsString()));
            assertEquals(sent, got);
        }
    }

    @Test
    public void aWriteTheRadioRefusesFailsTheRequest() {
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0E", "0001");
        BleTransport transport = connect(bridge);
        // From here the shadow GATT refuses every characteristic write, and the test expects the
        // reply to carry status 1002.
        bridge.busy();
        assertEquals(1002, send(transport, "wifi.networks", null).getEventStatus());
    }

    @Test
    public void aLockedBridgeRefusesProvisioningAsLocked() {
        Host.bluetoothOn();
        // Only this test scans: the bridge advertises product id 0001 with one network, and locked
        // makes it answer setup.provision with 403 whatever token arrives.
        BridgeStandIn bridge = new BridgeStandIn("B0:00:00:00:00:0D", "0001").network("HomeNet", 80, null).advertise();
        bridge.locked = true;
        List<Object[]> events = new ArrayList<>();
        // Each event is kept as event type, status and exception; the type is read back as a
        // short.
        IEventObserver observer = (event, status, request, response, e) -> events.add(new Object[]{event, status, e});
        ApplicationManager.getInstance().getEventManager().addObserver(observer);
        BleManager ble = ApplicationManager.getInstance().getBleManager();
        ble.isBluetoothEnabled();
        BLEScanFilter filter = new BLEScanFilter();
        filter.setDeviceUUID(new HashSet<>(Arrays.asList(BleTransport.UUID_SERVICE_NEW)));
        ble.scanForBridge(filter);
        // Each step waits for its own event type before the next call: 2001 once the scan has
        // connected, 2003 after the network list, 2005 after provisioning.
        Host.idleUntil("connected", () -> events.stream().anyMatch(e -> (short) e[0] == 2001));
        ble.retrieveWifiNetworks();
        Host.idleUntil("the networks", () -> events.stream().anyMatch(e -> (short) e[0] == 2003));
        SignInResponse signIn = new SignInResponse();
        signIn.setAccessToken("a-token");
        ble.initiateBridgeProvision(signIn);
        Host.idleUntil("the provisioning reply", () -> events.stream().anyMatch(e -> (short) e[0] == 2005));

        // The bridge's 403 must reach the observer as status 1002 with a BrownieBluetoothException
        // whose error code is the string 403.
        Object[] provision = events.stream().filter(e -> (short) e[0] == 2005).findFirst().get();
        assertEquals((short) 1002, provision[1]);
        assertEquals("403", ((BrownieBluetoothException) provision[2]).getErrorCode());
    }
}
