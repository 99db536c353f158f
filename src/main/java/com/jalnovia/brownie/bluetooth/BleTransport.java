/*
 * Carries JSON requests and replies over a GATT link to a bridge, splitting zlib-compressed data
 * into small numbered packets. connect opens the link on the main thread; the callback then
 * discovers the service, enables notifications on the response characteristic and reports
 * BLE_CONNECTED. sendRequest writes the first packet to the request characteristic, and each ACK
 * notification from the device writes the next one. A DATA_READY notification triggers a read of
 * one reply packet. That packet is appended to a buffer and acknowledged on the page
 * characteristic. Once the announced size is reached, the buffer is decompressed and passed to the
 * handler with the pending request's event type.
 */
package com.jalnovia.brownie.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.AbstractMessageHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.exception.BrownieBluetoothException;
import com.jalnovia.brownie.util.ZLibUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BleTransport {
    /**
     * A compressed request of up to 16 bytes fits in one packet with sequence byte 0x01.
     */
    private static final int MAX_SINGLE_PACKET_DATA_LENGTH = 16;
    /**
     * Later packets of a multi-packet request carry 18 data bytes. The first carries 16, because
     * its other two bytes hold the total compressed size.
     */
    private static final int MAX_MULTI_PACKET_DATA_LENGTH = 18;
    public static final String UUID_SERVICE_OLD = "7E220005-04C0-4909-BD23-665C48550A83";
    public static final String UUID_SERVICE_NEW = "0000FE61-0000-1000-8000-00805f9b34fb";
    private static final String UUID_REQUEST = "7E220006-04C0-4909-BD23-665C48550A83";
    private static final String UUID_RESPONSE = "7E220007-04C0-4909-BD23-665C48550A83";
    private static final String UUID_PAGE = "7E220008-04C0-4909-BD23-665C48550A83";
    private static final String REQUEST = "request";
    private static final String PAGE = "page";
    private static final String RESPONSE = "response";
    private static final String TAG = "BleTransport";
    private static final byte DATA_READY = (byte)0x01;
    private static final byte ACK = (byte)0x02;
    private static final byte SEQUENCE_NO_MASK = (byte)0x3F;
    /**
     * The low six bits (SEQUENCE_NO_MASK) count packets from 1. The high bits mark position: 0x40
     * on the first packet, 0x80 on middle ones and 0xC0 on the last, so a three-packet send uses
     * 0x41, 0x82, 0xC3.
     */
    private static final byte FIRST_PACKET_SEQ_NO = (byte)0x41;
    /**
     * Sent as the ack for every reply packet. Byte 0 is overwritten with the low six bits of the
     * packet's sequence number before each send.
     */
    private static final byte[] ACK_PACKET = {DATA_READY, (byte)0x00, (byte)0x00};

    private final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BluetoothGatt gatt = null;
    private HashMap<String, BluetoothGattCharacteristic> btGattCharacteristics = new HashMap<>(3);
    private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();

    /**
     * Request id inserted into each JSON command. It is pre-incremented, so the first request
     * sends 1, and as a short it wraps to -32768 after 32767.
     */
    private short id = 0;
    /**
     * Index into payloads of the packet to write next. onCharacteristicWrite advances it, and the
     * ACK handler sends the packet it points to.
     */
    private short sentPacketNo = 0;
    /**
     * Null unless a multi-packet request is still being sent.
     */
    private byte[][] payloads = null;
    /**
     * Reassembly buffer for the current reply, sized from the total length in its first packet;
     * responseIndex is the next free slot.
     */
    private byte[] response = null;
    private int responseTotalPacketSize = 0;
    private short responseIndex = 0;

    private AbstractMessageHandler handler = null;
    private Context context = null;

    private boolean isConnected = false;
    /**
     * Pending request, whose event type is copied onto the reply or failure built for it.
     */
    private Request request = null;

    BleTransport(Context context, final AbstractMessageHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public boolean isConnected() { return isConnected; }

    /**
     * connectGatt is posted to the main looper, so gatt is tested again inside the runnable. Two
     * quick calls can both pass the outer check, but the second runnable finds gatt already set.
     */
    public void connect(final BluetoothDevice device) {
        if(gatt != null)
            return;

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            public void run() {
                if(device != null && gatt == null) {
                    gatt = device.connectGatt(context, true, gattCallback);
                }
            }
        });
    }

    /**
     * The request is stored before validation, and any packets left from an earlier send are
     * discarded.
     */
    public void sendRequest(Request request) {
        this.request = request;

        if(request == null)
            throw new BrownieBluetoothException("E0001", "Request is null.");

        String uri = request.getUri();

        if(uri == null)
            throw new BrownieBluetoothException("E0001", "Request URI is null.");

        LAP.log(TAG, "sendRequest", "sentPacketNo="+sentPacketNo+"; payloads="+payloads);
        payloads = null;
        sentPacketNo = 0;

        String hbusRequest;
        // The body is placed inside the data braces as raw JSON members. A body such as "a":1
        // gives {"cmd":"<uri>","id":5,"data":{"a":1}}.
        if(request.getBody() == null)
            hbusRequest = String.format("{\"cmd\":\"%s\",\"id\":%d}", request.getUri(), ++id);
        else
            hbusRequest = String.format("{\"cmd\":\"%s\",\"id\":%d,\"data\":{%s}}", request.getUri(), ++id, request.getBody());

        LAP.log(TAG, "sendRequest", "hbusRequest=%s", hbusRequest);

        byte[] requestBytes = ZLibUtils.compress(hbusRequest);
        int length = requestBytes.length;

        // The size field is added by getPayload, so a 16-byte request goes out as one 20-byte
        // packet: sequence, length, two size bytes and 16 data bytes.
        if(length <= MAX_SINGLE_PACKET_DATA_LENGTH) {
            byte[] payload = getPayload(0x01, requestBytes, 0, length-1);
            sendRequest(payload);
            return;
        }

        //Using multiple packets to send requests
        int totalPacketLength = length + 2;
        // The count includes the 2 size bytes. For 40 compressed bytes, total 42 gives 2 full
        // packets and a remainder of 6, so three packets: bytes 0–15, 16–33 and 34–39.
        int multiPacketCount = totalPacketLength/MAX_MULTI_PACKET_DATA_LENGTH;
        int remainder = totalPacketLength % MAX_MULTI_PACKET_DATA_LENGTH;
        if(remainder > 0)
            payloads = new byte[multiPacketCount+1][];
        else
            payloads = new byte[multiPacketCount][];

        // The first packet takes 16 data bytes. Later packet i starts at i*18-2, shifted back by
        // the two size bytes it does not carry.
        int lengthOfData = 16;
        int packetSeqNo = 0x82;
        payloads[0] = getPayload(FIRST_PACKET_SEQ_NO, requestBytes, 0, lengthOfData-1);

        int i = 1;
        for(; i < multiPacketCount; i++) {
            // With no remainder, the last full packet is also the final one, so it receives the
            // 0xC0 marker here. For 34 bytes the packets are 0x41 (bytes 0–15) and 0xC2 (bytes
            // 16–33).
            if(remainder == 0 && (i+1) == multiPacketCount) {
                packetSeqNo += 0x40;
                payloads[i] = getPayload(packetSeqNo, requestBytes, (i * MAX_MULTI_PACKET_DATA_LENGTH) - 2, ((i+1) * MAX_MULTI_PACKET_DATA_LENGTH) - 2 - 1);
            } else {
                payloads[i] = getPayload(packetSeqNo, requestBytes, (i * MAX_MULTI_PACKET_DATA_LENGTH) - 2, ((i+1) * MAX_MULTI_PACKET_DATA_LENGTH) - 2 - 1);
            }
            packetSeqNo++;
        }

        // The short tail packet. In the 40-byte example, i is 2 here and the packet gets 0xC3 with
        // bytes 34–39.
        if(remainder > 0) {
            packetSeqNo += 0x40;
            payloads[i] = getPayload(packetSeqNo, requestBytes, multiPacketCount * MAX_MULTI_PACKET_DATA_LENGTH - 2, length-1);
        }

        for(byte[] p: payloads)
            LAP.log(TAG, "sendRequest", "payload=%s", bytesToHex(p));

        // Only the first packet is written now; the rest follow one per ACK notification.
        sendRequest(payloads[sentPacketNo]);
    }

    /**
     * Two uppercase hex digits per byte, so {0x01, 0x2C} becomes "012C". Also used to parse the
     * reply's size bytes.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX[v >>> 4];
            hexChars[j * 2 + 1] = HEX[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Copies requestBytes[start..end] inclusive after a header: [seq][len][size hi][size lo] for a
     * first packet, [seq][len] otherwise.
     */
    private byte[] getPayload(int packetSeqNo, final byte[] requestBytes, int start, int end) {
        byte[] payload = null;
        int payloadDataLength = end - start + 1;
        int pos = 2;
        // For a first packet the length byte counts the two size bytes as well, so 16 data bytes
        // give 18. The size is the whole compressed request, written big-endian.
        if(packetSeqNo == 0x01 || packetSeqNo == FIRST_PACKET_SEQ_NO) {
            payload = new byte[payloadDataLength + 4];
            payload[0] = (byte)packetSeqNo;
            payload[1] = (byte)(payloadDataLength+2);
            byte[] requestSizeInByte = ByteBuffer.allocate(2).putShort((short)requestBytes.length).array();
            for(byte b: requestSizeInByte) {
                payload[pos] = b;
                pos++;
            }
        } else {
            payload = new byte[payloadDataLength + 2];
            payload[0] = (byte)packetSeqNo;
            payload[1] = (byte)payloadDataLength;
        }

        for (int p = start; p <= end; p++) {
            payload[pos] = requestBytes[p];
            pos++;
        }

        return payload;
    }

    /**
     * Requests go to the request characteristic. Both this method and sendAck throw before writing
     * if the link or the characteristic from service discovery is missing.
     */
    private void sendRequest(byte[] payload) {
        if (gatt == null) {
            LAP.log(TAG, "sendRequest", "BluetoothGatt is NULL.");
            throw new BrownieBluetoothException("E0002", "BluetoothGatt is NULL.");
        } else {
            BluetoothGattCharacteristic gattCharacteristic = btGattCharacteristics.get(REQUEST);
            if(gattCharacteristic == null) {
                LAP.log(TAG, "sendRequest", "Request characteristic not found.");
                throw new BrownieBluetoothException("E0003", "Request characteristic not found.");
            }
            writeCharacteristic(gattCharacteristic, payload);
        }
    }

    /**
     * Acks go to the page characteristic, not the request one.
     */
    private void sendAck(byte[] ack) {
        if (gatt == null) {
            LAP.log(TAG, "sendAck", "BluetoothGatt is NULL.");
            throw new BrownieBluetoothException("E0002", "BluetoothGatt is NULL.");
        } else {
            BluetoothGattCharacteristic gattCharacteristic = btGattCharacteristics.get(PAGE);
            if(gattCharacteristic == null) {
                LAP.log(TAG, "sendAck", "Request characteristic not found.");
                throw new BrownieBluetoothException("E0003", "Page characteristic not found.");
            }
            writeCharacteristic(gattCharacteristic, ack);
        }
    }

    private void writeCharacteristic(BluetoothGattCharacteristic gattCharacteristic, byte[] payload) {
        gattCharacteristic.setValue(payload);
        boolean status = gatt.writeCharacteristic(gattCharacteristic);
        LAP.log(TAG, "writeCharacteristic", "status=%b", status);
        // A refused write fails the request, so its caller stops waiting for a reply. The ack of a
        // reply's last packet is the exception: the reply is complete and is handed on.
        if (!status && (response == null || responseIndex < responseTotalPacketSize)) {
            failRequest();
        }
    }

    /**
     * Builds an error response with the pending request's event type and sends it through the same
     * handler as a normal reply.
     */
    private void failRequest() {
        Response failure = new Response();
        failure.setEventType(request.getEventType());
        failure.setEventStatus(EventManager.EVENT_ERROR);
        handler.handleMessage(request, failure);
    }

    /**
     * GATT callbacks arrive on a Binder thread, not the thread that called sendRequest, and they
     * share the packet state above with it.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LAP.log(TAG, "gattCallback:onConnectionStateChange", "status=%d, newState=%d", status, newState);
            switch (newState) {
                // Discovery starts only once the link is up, and characteristics are looked up
                // only after it completes.
                case BluetoothProfile.STATE_CONNECTED:
                    isConnected = true;
                    gatt.discoverServices();
                    break;
                // disconnect() closes and clears gatt, so a later connect() can open a new link.
                // The disconnect event carries no request.
                case BluetoothProfile.STATE_DISCONNECTED:
                    isConnected = false;
                    disconnect();
                    Response response = new Response();
                    response.setEventType(EventManager.BLE_DISCONNECTED);
                    response.setEventStatus(EventManager.EVENT_COMPLETED);
                    handler.handleMessage(null, response);
                    break;
                default:
                    isConnected = false;
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LAP.log(TAG, "gattCallback:onServicesDiscovered", "status=%d; BluetoothGatt.GATT_SUCCESS=%d", status, BluetoothGatt.GATT_SUCCESS);

            pendingDescriptors.clear();
            // The new service UUID is tried first, with the old one as fallback; both expose the
            // same three characteristics.
            BluetoothGattService gattService = gatt.getService(UUID.fromString(UUID_SERVICE_NEW));
            if(gattService == null)
                gattService = gatt.getService(UUID.fromString(UUID_SERVICE_OLD));
            if(gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_REQUEST));
                if(gattCharacteristic != null) {
                    btGattCharacteristics.put(REQUEST, gattCharacteristic);
                }

                gattCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_RESPONSE));
                if(gattCharacteristic  != null) {
                    btGattCharacteristics.put(RESPONSE, gattCharacteristic);
                    // Notification is enabled locally here. The device starts sending only after
                    // the ENABLE_NOTIFICATION_VALUE descriptor writes queued below.
                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                    List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        pendingDescriptors.add(descriptor);
                    }
                }

                gattCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_PAGE));
                if(gattCharacteristic != null) {
                    btGattCharacteristics.put(PAGE, gattCharacteristic);
                }
            }

            // Event 2001 is sent even when no service or characteristic was found. Missing
            // characteristics surface later as E0003 on send. Descriptors are written one at a
            // time, and the event follows the last completed write.
            writeNextDescriptorOrReportConnected(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Fires after every characteristic write, ack writes included. It advances to the next
            // packet while one remains, and otherwise clears the send state once the last packet
            // has been written.
            if(payloads != null && payloads.length > (sentPacketNo + 1)) {
                LAP.log(TAG, "gattCallback:onCharacteristicWrite", "sentPacketNo=%d. Increment", sentPacketNo);
                sentPacketNo++;
            } else {
                LAP.log(TAG, "gattCallback:onCharacteristicWrite", "sentPacketNo=%d. Reset payloads and sentPacketNo", sentPacketNo);
                payloads = null;
                sentPacketNo = 0;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LAP.log(TAG, "gattCallback:onCharacteristicChanged", "in");
            //This is to receive any notification from gatt service
            //Send read request for "response" characteristic

            if(UUID_RESPONSE.equalsIgnoreCase(characteristic.getUuid().toString())) {
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    LAP.log(TAG, "gattCallback:onCharacteristicChanged", "value=%s", bytesToHex(data));
                    // An ACK means the device took the previous packet. sentPacketNo above 0 shows
                    // another packet is waiting; for a single-packet send payloads is null and
                    // nothing more is sent.
                    if(data[0] == ACK) {
                        if(sentPacketNo > 0 && payloads != null)
                            sendRequest(payloads[sentPacketNo]);
                    } else if(data[0] == DATA_READY) {
                        // A notification only signals data; the packet itself is fetched with a
                        // read. A refused read fails the request, as a refused write does.
                        if(!gatt.readCharacteristic(characteristic))
                            failRequest();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            final byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {
                int start = -1;
                int end = -1;

                int dataLength = data.length;
                LAP.log(TAG, "gattCallback:onCharacteristicRead", "dataLength=%d", dataLength);

                // Reply packets read as [DATA_READY][seq][len][data…]; packets with any other
                // first byte are ignored.
                if(data[0] == DATA_READY) {
                    if(dataLength < 3)
                        throw new BrownieBluetoothException("E0004", "Response too short. Response length: "+dataLength);

                    byte seqNo = data[1];
                    byte packetLen = data[2];
                    // This only compares the whole array length with the stated length. The exact
                    // byte range is checked in copyData.
                    if(dataLength < packetLen)
                        throw new BrownieBluetoothException("E0004", "Actual packet size and the specified packet size doesn't match. Actual: "+dataLength+"; Specified: "+packetLen);

                    // The ack echoes the packet's sequence number without its position bits, so
                    // 0xC3 is acked as 0x03.
                    ACK_PACKET[0] = (byte)(seqNo & SEQUENCE_NO_MASK);

                    // Byte 1 or 0x41 marks the first packet. Its length counts the two size bytes
                    // at offsets 3–4, so data runs from 5 to len+2. With len 18, that is bytes
                    // 5–20.
                    if(seqNo == FIRST_PACKET_SEQ_NO || seqNo == 1) {
                        start = 5;
                        end = packetLen - 2 + start - 1;

                        if(dataLength < start)
                            throw new BrownieBluetoothException("E0004", "Response too short. Response length: "+dataLength);

                        byte[] totalPacLenBytes = {data[3], data[4]};
                        // The two size bytes are read big-endian through their hex text: 0x01 0x2C
                        // gives "012C", which is 300.
                        responseTotalPacketSize = Integer.parseInt(bytesToHex(totalPacLenBytes), 16);
                        LAP.log(TAG, "gattCallback:onCharacteristicRead", "totalPacLenBytes=%s; responseTotalPacketSize=%d", bytesToHex(totalPacLenBytes), responseTotalPacketSize);

                        response = new byte[responseTotalPacketSize];
                        responseIndex = 0;
                    } else {
                        // Later packets have no size field, so len data bytes run from offset 3 to
                        // len+2.
                        start = 3;
                        end = packetLen+start-1;

                        if(dataLength < start)
                            throw new BrownieBluetoothException("E0004", "Response too short. Response length: "+dataLength);
                    }

                    // Throws E0005 if a later packet arrives before any first packet has sized the
                    // buffer.
                    copyData(data, start, end);
                    // The ack goes before the completeness check, so the device can move on.
                    // writeCharacteristic does not fail the request for the last packet's ack.
                    sendAck(ACK_PACKET);

                    //Check if all packets were received
                    if(responseIndex >= responseTotalPacketSize) {
                        byte[] decompressed = ZLibUtils.decompress(response);
                        String strResponse = new String(decompressed);
                        LAP.log(TAG, "gattCallback:onCharacteristicRead", "response=%s,strResponse=%s", bytesToHex(response), strResponse);
                        // State is cleared before the handler runs, so the next reply starts with
                        // an empty buffer.
                        response = null;
                        responseTotalPacketSize = 0;
                        responseIndex = 0;

                        Response resp = new Response();
                        resp.setEventType(request.getEventType());
                        resp.setEventStatus(EventManager.EVENT_COMPLETED);
                        resp.setResponseBody(strResponse);

                        handler.handleMessage(request, resp);
                    }
                }
            }
        }

        // Appends data[start..end] to the reply buffer after checking that the range is inside the
        // packet and the buffer has room. packetData is a copy kept only for the log line.
        private void copyData(final byte[] data, int start, int end) {
            if(response == null)
                throw new BrownieBluetoothException("E0005", "Response is null. Sequence #: "+Integer.toHexString(data[1]));

            LAP.log(TAG, "gattCallback:copyData", "start=%d; end=%d", start, end);
            int lengthOfPacketData = end - start + 1;
            if(start < 0 || lengthOfPacketData < 0 || end >= data.length)
                throw new BrownieBluetoothException("E0004", "Invalid packet length. Start: "+start+"; End: "+end+"; Response length: "+data.length);
            // A packet that would run past the announced total size is rejected, not truncated.
            if(responseIndex < 0 || responseIndex + lengthOfPacketData > response.length)
                throw new BrownieBluetoothException("E0004", "Packet data exceeds total response size. Index: "+responseIndex+"; Packet data length: "+lengthOfPacketData+"; Total size: "+response.length);
            byte[] packetData = new byte[lengthOfPacketData];
            int i = 0;
            while (start <= end) {
                response[responseIndex++] = data[start];
                packetData[i++] = data[start++];
            }

            LAP.log(TAG, "gattCallback:copyData", "Packet data length=%d; packetData=%s; ", lengthOfPacketData, bytesToHex(packetData));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LAP.log(TAG, "gattCallback:onDescriptorWrite", "status=%d", status);
            writeNextDescriptorOrReportConnected(gatt);
        }

        // Android accepts one GATT operation at a time, so descriptors are written one per
        // callback. A refused write is skipped, and BLE_CONNECTED is reported once the queue is
        // empty.
        private void writeNextDescriptorOrReportConnected(BluetoothGatt gatt) {
            while(!pendingDescriptors.isEmpty()) {
                if(gatt.writeDescriptor(pendingDescriptors.poll()))
                    return;
            }
            Response response = new Response();
            response.setEventType(EventManager.BLE_CONNECTED);
            response.setEventStatus(EventManager.EVENT_COMPLETED);
            handler.handleMessage(null, response);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            LAP.log(TAG, "gattCallback:onDescriptorRead", "in");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            LAP.log(TAG, "gattCallback:onReliableWriteCompleted", "in");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LAP.log(TAG, "onMtuChanged", "mtu=%d", mtu);
        }
    };

    /**
     * Synchronized and idempotent: with gatt already null it only resets the connected flag.
     */
    public synchronized void disconnect() {
        if(gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
        isConnected = false;
    }

    /**
     * Returns the device address only while the link is up, and null otherwise.
     */
    public String getPairedBridgeMac() {

        if(isConnected && gatt != null && gatt.getDevice() != null) {
            return  gatt.getDevice().getAddress();
        }
        return null;
    }
}
