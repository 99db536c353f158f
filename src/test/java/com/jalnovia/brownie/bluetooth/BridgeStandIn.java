// Stand-in for the bridge device over Bluetooth LE, under Robolectric's Bluetooth shadows: it
// advertises, serves the request, response and page characteristics with the packet framing and
// zlib messages, and answers the setup commands. A plain stand-in, not the bridge's firmware.
package com.jalnovia.brownie.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnovia.standin.cloud.CloudServer;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * One bridge: {@link #advertise()} makes the phone's scans find it (service FE61, manufacturer
 * data = product id); a GATT connection to it is served as the bridge serves one. Commands:
 * wifi.networks (its certificate and networks), wifi.connect (joins a listed network when the
 * decrypted password is the network's, else 500), setup.status, setup.wac-stop, setup.provision
 * (the decrypted token must be a live cloud token; the bridge then comes online in that account's
 * tree; a locked bridge answers 403) and anything else 404.
 */
public final class BridgeStandIn {

    /**
     * The app's own service UUID, so scans filtered by the transport's constant and its service
     * discovery both find this bridge.
     */
    static final UUID SERVICE = UUID.fromString(BleTransport.UUID_SERVICE_NEW);
    /**
     * The phone writes request packets here; written() treats every write not to PAGE as one.
     */
    static final UUID REQUEST = UUID.fromString("7E220006-04C0-4909-BD23-665C48550A83");
    /**
     * Reply packets, and the acknowledgement of each request packet, reach the phone as
     * notifications of this characteristic through notifyPhone().
     */
    static final UUID RESPONSE = UUID.fromString("7E220007-04C0-4909-BD23-665C48550A83");
    /**
     * The phone writes here to acknowledge a reply packet; written() then sends the next one.
     */
    static final UUID PAGE = UUID.fromString("7E220008-04C0-4909-BD23-665C48550A83");
    /**
     * The standard Client Characteristic Configuration descriptor, which the phone writes to
     * enable notifications on RESPONSE.
     */
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Largest reply packet: a first packet holds 5 header bytes and 15 data bytes, a later one 3
     * header bytes and 17 data bytes.
     */
    private static final int READ_SIZE = 20;

    private final BluetoothDevice device;
    private final String productId;
    private final KeyPair keys;
    private final String cert;
    /**
     * Work posted here runs on the main looper after the current callback returns, so the bridge
     * never answers from inside the phone's own call.
     */
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final JsonArray networks = new JsonArray();
    /**
     * Keyed by network name; a null value marks an open network, and containsKey tells it apart
     * from an unknown name.
     */
    private final Map<String, String> passwords = new HashMap<>();
    /** Every command received, as the phone sent it (after reassembly and inflating). */
    public final List<JsonObject> received = new ArrayList<>();
    /** Setup status as setup.status reports it: 0 nothing, 1 Wi-Fi, 2 anonymous, 3 provisioned. */
    public int setupStatus;
    /**
     * When set, setup.provision answers 403 before the token or network is checked.
     */
    public boolean locked;
    /** Once provisioned, the bridge reports a firmware update that never ends. */
    public boolean updatesFirmware;
    /**
     * Set by a successful wifi.connect; setup.provision answers 500 while it is null.
     */
    public String ssid;
    /** The account tree the bridge joined when provisioned, or null. */
    public String account;

    /**
     * The connection and the phone's original callback, both taken in accept(); powerOff(), busy()
     * and notifyPhone() need a connection first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic response;
    /**
     * Reassembly of the current request: bytes so far, the size its first packet declared, and the
     * number the next packet must carry; null between requests.
     */
    private ByteArrayOutputStream incoming;
    private int incomingSize;
    private int nextIncoming;
    /**
     * Packets of the reply in flight and the index of the next one; null when none is in flight,
     * so an acknowledgement then is rejected.
     */
    private byte[][] outgoing;
    private int nextOutgoing;
    /**
     * Runs once, 2 s after the reply that set it has been acknowledged to its last packet.
     */
    private Runnable afterReply;

    /**
     * The interceptor makes any GATT connection to this address call accept(). A fresh 1024-bit
     * RSA key pair and a self-signed certificate valid for one day, PEM-encoded in 64-character
     * lines, back the cert field of the replies; decrypt() reads values encrypted to that public
     * key. Any failure here fails construction.
     */
    public BridgeStandIn(String address, String productId) {
        this.productId = productId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(BleDiscoverer.BRIDGE_NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            X509V1CertificateGenerator certificate = new X509V1CertificateGenerator();
            X500Principal name = new X500Principal("CN=" + address);
            certificate.setSerialNumber(BigInteger.ONE);
            certificate.setIssuerDN(name);
            certificate.setSubjectDN(name);
            certificate.setNotBefore(new Date());
            certificate.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
            certificate.setPublicKey(keys.getPublic());
            certificate.setSignatureAlgorithm("SHA256withRSA");
            cert = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
                    .encodeToString(certificate.generate(keys.getPrivate()).getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public BluetoothDevice device() {
        return device;
    }

    /** A network in range, strength as the bridge reports it (0-100); a null password: open. */
    public BridgeStandIn network(String name, int strength, String password) {
        JsonObject network = new JsonObject();
        network.addProperty("ssid", name);
        network.addProperty("signal_strength", strength);
        // Channel is always 6; encryption lists WPA2 for a protected network and is empty for an
        // open one.
        network.addProperty("channel", 6);
        JsonArray encryption = new JsonArray();
        if (password != null) {
            encryption.add("WPA2");
        }
        network.add("encryption", encryption);
        networks.add(network);
        passwords.put(name, password);
        return this;
    }

    /** Starts advertising: the phone's next scan finds it. */
    public BridgeStandIn advertise() {
        // Flags, the service list with FE61 low byte first, and manufacturer data whose length 3
        // counts the type byte and two id bytes; the id is read as two hex pairs, so 0401 gives
        // 0x04, 0x01.
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x61, (byte) 0xFE, 3, (byte) 0xFF,
                (byte) Integer.parseInt(productId.substring(0, 2), 16), (byte) Integer.parseInt(productId.substring(2), 16)};
        // Signal -50 dBm; the result is queued on the shadow scanner for the phone's next scan.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /** Drops the phone's connection, as when the bridge loses power. */
    public void powerOff() {
        // Uses the connection taken in accept(), so a phone must have connected.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Refuses the phone's writes from now on, as a radio with another operation pending does. */
    public void busy() {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
    }

    /**
     * Called by the interceptor when the phone connects. It builds the service the phone will
     * discover, keeps the phone's callback, and puts in its place a wrapper that forwards each
     * event to it; the connection is reported last, once the service and wrapper are in place.
     */
    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        response = new BluetoothGattCharacteristic(RESPONSE, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor lets the phone enable notifications on RESPONSE;
        // allowCharacteristicNotification lets the shadow accept that.
        response.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(response);
        service.addCharacteristic(new BluetoothGattCharacteristic(PAGE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(response);
        // The bridge hears what the phone writes: every write passes through here to the phone's callback.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                // reported later, as the radio reports it, not from inside the phone's own call
                radio.post(() -> phone.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied first because the characteristic object is shared and a
                // later write could change it before the posted handling runs; posting lets the
                // phone see its write complete before the bridge reacts.
                byte[] value = c.getValue().clone();
                phone.onCharacteristicWrite(g, c, status);
                radio.post(() -> written(c.getUuid(), value));
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void written(UUID characteristic, byte[] packet) {
        if (PAGE.equals(characteristic)) {
            // An acknowledgement must carry, in its low six bits, the number of reply packets sent
            // so far, e.g. 1 after the first; any other value, or an ack with no reply in flight,
            // throws.
            if (outgoing == null || (packet[0] & 0x3F) != nextOutgoing) {
                throw new IllegalStateException("bridge: unexpected ack " + BleUtil.bytesToHexStr(packet));
            }
            sendNext();
            return;
        }
        // Request packets are [seq, length, data]: seq 0x01 is a whole message in one packet, 0x41
        // the first of several, and a seq with both top bits set the last.
        int seq = packet[0] & 0xFF;
        int length = packet[1] & 0xFF;
        int start = 2;
        // A first packet adds a two-byte big-endian total size after the length byte, and its
        // length counts those two bytes, so data starts at 4 and is two shorter.
        if (seq == 0x01 || seq == 0x41) {
            incoming = new ByteArrayOutputStream();
            incomingSize = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
            nextIncoming = 1;
            start = 4;
            length -= 2;
        }
        // The low six bits must be the expected number (first packets carry 1) and the packet size
        // must equal header plus declared length; a continuation with no first packet fails too.
        if (incoming == null || (seq & 0x3F) != nextIncoming || packet.length != start + length) {
            throw new IllegalStateException("bridge: bad packet " + BleUtil.bytesToHexStr(packet));
        }
        incoming.write(packet, start, length);
        nextIncoming++;
        // Neither a single packet nor a last one, so the bridge notifies 0x02 and waits: a
        // three-packet request arrives as 0x41, then for example 0x82, then 0xC3, with an
        // acknowledgement after each of the first two.
        if (seq != 0x01 && (seq & 0xC0) != 0xC0) {
            notifyPhone(new byte[]{0x02});
            return;
        }
        byte[] message = incoming.toByteArray();
        incoming = null;
        // The deflated size must equal what the first packet declared.
        if (message.length != incomingSize) {
            throw new IllegalStateException("bridge: got " + message.length + " bytes of " + incomingSize);
        }
        // The message is zlib data holding a JSON command; it is recorded before replying, so a
        // test reading received sees it once the reply arrives.
        JsonObject command = JsonParser.parseString(new String(inflate(message), StandardCharsets.UTF_8)).getAsJsonObject();
        received.add(command);
        reply(command);
    }

    private void reply(JsonObject command) {
        // Commands without data get an empty object; the reply echoes the command's id and always
        // carries a code, 200 unless a case changes it.
        JsonObject data = command.has("data") ? command.getAsJsonObject("data") : new JsonObject();
        JsonObject answer = new JsonObject();
        answer.add("id", command.get("id"));
        int code = 200;
        switch (command.get("cmd").getAsString()) {
            case "wifi.networks": {
                JsonObject list = new JsonObject();
                list.addProperty("cert", cert);
                list.add("networks", networks.deepCopy());
                answer.add("data", list);
                break;
            }
            case "wifi.connect": {
                String name = data.get("ssid").getAsString();
                String password = data.get("password").getAsString();
                String expected = passwords.get(name);
                // Answers 500 for an unknown network, for an open one given a non-empty password,
                // and for a protected one whose password does not decrypt to the stored one;
                // decrypt() gives null on any failure, which never matches.
                if (!passwords.containsKey(name) || !(expected == null ? password.isEmpty() : expected.equals(decrypt(password)))) {
                    code = 500;
                } else {
                    ssid = name;
                    // max keeps a higher status, so a bridge already at 3 stays at 3 after joining
                    // a network again.
                    setupStatus = Math.max(setupStatus, 1);
                }
                break;
            }
            case "setup.status": {
                JsonObject status = new JsonObject();
                status.addProperty("status", setupStatus);
                status.addProperty("ssid", ssid);
                // The address without colons, e.g. B0:00:00:00:00:0B gives BR-B0000000000B.
                status.addProperty("serial", "BR-" + device.getAddress().replace(":", ""));
                status.addProperty("cert", cert);
                // Only product id 0401 reports 1 here.
                status.addProperty("mfi", "0401".equals(productId) ? 1 : 0);
                answer.add("data", status);
                break;
            }
            case "setup.wac-stop":
                break;
            case "setup.provision": {
                // The token is decrypted and looked up before the locked check, but locked wins: a
                // locked bridge answers 403 whatever the token.
                String tree = CloudServer.databaseUrlForToken(decrypt(data.get("provToken").getAsString()));
                if (locked) {
                    code = 403;
                } else if (tree == null || ssid == null) {
                    code = 500;
                } else {
                    // Coming online waits until this 200 reply has been acknowledged to its last
                    // packet; see sendNext().
                    afterReply = () -> comeOnline(tree);
                }
                break;
            }
            default:
                code = 404;
                break;
        }
        answer.addProperty("code", code);
        send(answer.toString());
    }

    /** Joins the cloud with the account of the provisioning token, as the cloud records it. */
    private void comeOnline(String tree) {
        // Writes the bridge record under cfg/app/bridges/ keyed by the lowercase address.
        setupStatus = 3;
        account = tree;
        Map<String, Object> status = new HashMap<>();
        // With updatesFirmware set, the status shows not connected and updating, and nothing here
        // ever clears it.
        status.put("connected", updatesFirmware ? 0 : 1);
        status.put("fwUpdating", updatesFirmware ? 1 : 0);
        status.put("addButtonMode", 0);
        status.put("updateButtonMode", 0);
        status.put("lastSeen", System.currentTimeMillis());
        DatabaseReference record = FirebaseDatabase.getInstance().getReferenceFromUrl(tree + "/cfg/app/bridges/"
                + device.getAddress().toLowerCase());
        // Reads the current record through the task's result before choosing to update it or
        // create it.
        if (record.get().getResult().getValue() != null) {
            // A bridge set up again keeps its record and the name it was given: only its status
            // and network change.
            record.updateChildren(Map.of("status", status, "ssid", ssid));
            return;
        }
        Map<String, Object> bridge = new HashMap<>();
        bridge.put("name", BleDiscoverer.BRIDGE_NAME);
        bridge.put("mfi", "0401".equals(productId) ? 1 : 0);
        bridge.put("fw", "1.3.0");
        bridge.put("unitId", "BR-" + device.getAddress().replace(":", ""));
        bridge.put("skinId", 1);
        bridge.put("ssid", ssid);
        bridge.put("disabled", 0);
        bridge.put("status", status);
        record.setValue(bridge);
    }

    /** Deflates the reply and frames it for the phone's reads: [01, seq, len, (size if first), data]. */
    void send(String message) {
        // Up to 15 deflated bytes go out in one packet with seq 0x01 and length data+2. Longer
        // replies send 15 bytes first (seq 0x41, length 17), then chunks of up to 17 with 0x80, or
        // 0xC0 on the last, joined to the packet number; e.g. 40 bytes give 15, then 17 (0x82),
        // then 8 (0xC3).
        byte[] data = deflate(message.getBytes(StandardCharsets.UTF_8));
        List<byte[]> packets = new ArrayList<>();
        if (data.length <= READ_SIZE - 5) {
            packets.add(packet(0x01, data.length + 2, data, 0, data.length, true));
        } else {
            int offset = READ_SIZE - 5;
            packets.add(packet(0x41, offset + 2, data, 0, offset, true));
            while (offset < data.length) {
                int length = Math.min(READ_SIZE - 3, data.length - offset);
                int flag = offset + length == data.length ? 0xC0 : 0x80;
                packets.add(packet(flag | (packets.size() + 1), length, data, offset, length, false));
                offset += length;
            }
        }
        // The packet number has six bits, so at most 63 packets, i.e. 15 + 62 × 17 = 1069 deflated
        // bytes.
        if (packets.size() > 0x3F) {
            throw new IllegalStateException("bridge: reply too long for the framing");
        }
        // Only the first packet goes out now; each later one waits for the phone's acknowledgement
        // on PAGE.
        outgoing = packets.toArray(new byte[0][]);
        nextOutgoing = 0;
        sendNext();
    }

    /**
     * Every reply packet starts with 0x01, then seq and length; a first one adds the total
     * deflated size big-endian, taken from the whole array, not this chunk.
     */
    private static byte[] packet(int seq, int length, byte[] data, int offset, int count, boolean first) {
        int header = first ? 5 : 3;
        byte[] packet = new byte[header + count];
        packet[0] = 0x01;
        packet[1] = (byte) seq;
        packet[2] = (byte) length;
        if (first) {
            packet[3] = (byte) (data.length >> 8);
            packet[4] = (byte) data.length;
        }
        System.arraycopy(data, offset, packet, header, count);
        return packet;
    }

    private void sendNext() {
        // Reached on the acknowledgement after the last packet, so a reply is finished only once
        // the phone has acknowledged every packet.
        if (nextOutgoing == outgoing.length) {
            outgoing = null;
            if (afterReply != null) {
                // joining the network and the cloud takes the bridge a moment
                radio.postDelayed(afterReply, 2000);
                // Cleared so it runs for this reply only.
                afterReply = null;
            }
            return;
        }
        notifyPhone(outgoing[nextOutgoing++]);
    }

    private void notifyPhone(byte[] value) {
        // After a disconnection, such as powerOff(), nothing is delivered.
        if (!shadowOf(gatt).isConnected()) {
            return;
        }
        response.setValue(value);
        // Delivered at once, unlike the phone's writes, which the bridge handles later through
        // radio.
        phone.onCharacteristicChanged(gatt, response);
    }

    /**
     * RSA with PKCS#1 padding and the constructor's private key; bad Base64, the wrong key or any
     * other failure gives null.
     */
    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Default zlib format; loops until the deflater has written all its output.
     */
    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Needing input before the stream's end means the message was cut short; without
                // this check the loop would never end.
                if (n == 0 && inflater.needsInput()) {
                    throw new IllegalStateException("bridge: truncated message");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalStateException("bridge: not zlib", e);
        }
        return out.toByteArray();
    }
}
