/*
 * Decides from Bluetooth LE scan data whether a device is a supported bridge. parseFromBytes walks
 * the raw record and expands each 16-bit service UUID into a 128-bit ParcelUuid through
 * parseUuidFrom. getProductId walks a hex copy of the record, made by bytesToHexStr, and returns
 * the manufacturer-specific data. isProductDiscovered combines both: it takes the UUID list and
 * the raw bytes, and needs a UUID listed in the filter plus a known product id. All members are
 * static and keep no state.
 */
package com.jalnovia.brownie.bluetooth;

import android.os.ParcelUuid;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleUtil {
    /**
     * Bluetooth Base UUID; parseUuidFrom adds a 16-bit value into bits 32 to 47 of its high half.
     */
    public static final ParcelUuid BASE_UUID =
            ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
    public static final int UUID_BYTES_16_BIT = 2;
    private static final String TAG = "BleUtil";
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff;
    /**
     * isProductDiscovered compares these with the whole manufacturer data, so a match needs that
     * data to be exactly these four hex digits.
     */
    public static final String PRODUCT_ID_BROWNIE_BRIDGE = "0001";
    public static final String PRODUCT_ID_LUTIN_BRIDGE = "0401";

    private static int parseServiceUuid(byte[] scanRecord, int currentPos, int dataLength,
                                        int uuidLength, List<ParcelUuid> serviceUuids) {
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    /**
     * Each structure is a length byte L, a type byte and L-1 data bytes: 03 03 0D 18 gives type 3
     * and one UUID from 0D 18. A zero length stops the walk. Returns null, never an empty list,
     * when nothing is found, when the input is null, or when any exception occurs, such as on a
     * truncated record.
     */
    public static List<ParcelUuid> parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        try {
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, dataLength, UUID_BYTES_16_BIT,
                                serviceUuids);
                        // The cursor skips the whole block itself; the return value of
                        // parseServiceUuid is not used.
                        currentPos += dataLength;
                        break;

                    default:
                        currentPos += dataLength;
                        break;
                }
            }

            if (serviceUuids.isEmpty()) {
                return null;
            }
            return serviceUuids;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the two bytes little-endian: {0x0D, 0x18} gives 0x180D, which is shifted left 32 and
     * added to the base to give 0000180d-0000-1000-8000-00805f9b34fb. Null input or any other
     * length throws IllegalArgumentException.
     */
    public static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != UUID_BYTES_16_BIT) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        // Construct a 16 bit UUID.
        long uuid16 = (uuidBytes[0] & 0xff)
                + ((uuidBytes[1] & 0xff) << 8);
        long mostSigBits = BASE_UUID.getUuid().getMostSignificantBits() + (uuid16 << 32);
        long leastSigBits = BASE_UUID.getUuid().getLeastSignificantBits();
        return new ParcelUuid(new UUID(mostSigBits, leastSigBits));
    }

    /**
     * Same walk over hex text, two characters per byte: "03FF0001" gives length 3 and type 0xFF,
     * then a value of (3-1)*2 = 4 characters, "0001", and the index moves to 8. A later block of
     * the same type overwrites an earlier one in the map, and a string that ends mid-block makes
     * substring throw.
     */
    public static String getProductId(String scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        Map<Integer, String> advertisingElemMap = new HashMap<>();
        int advertisingElemStartIndex = 0;
        while (advertisingElemStartIndex < scanRecord.length()) {
            int amount = getDecimalFromHex(scanRecord.substring(advertisingElemStartIndex, advertisingElemStartIndex + 2));
            if (amount == 0)
                break;
            int type = getDecimalFromHex(scanRecord.substring(advertisingElemStartIndex + 2, advertisingElemStartIndex + 4));
            String value = scanRecord.substring(advertisingElemStartIndex + 4, advertisingElemStartIndex + ((amount * 2) - 2) + 4);
            Integer key = type;
            String data = value;
            advertisingElemMap.put(key, data);
            advertisingElemStartIndex += 4 + data.length();
        }
        if (advertisingElemMap.containsKey(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)) {
            return advertisingElemMap.get(DATA_TYPE_MANUFACTURER_SPECIFIC_DATA);
        }
        return null;
    }

    private static int getDecimalFromHex(String hex){
        return Integer.parseInt(hex.trim(), 16);
    }

    /**
     * Uppercase, high nibble first: {0x0A, 0xFF} becomes "0AFF".
     */
    public static String bytesToHexStr(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++ ) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Any missing or empty input, including a null UUID list from the filter, gives false.
     */
    public static boolean isProductDiscovered(List<ParcelUuid> uuids, BLEScanFilter filter, byte[] scanRecord) throws IllegalArgumentException {
        if (uuids == null || uuids.isEmpty() || filter == null || scanRecord == null || scanRecord.length == 0) {
            return false;
        }
        if (filter.getDeviceUUID() == null) {
            return false;
        }

        String scanRecordStr = bytesToHexStr(scanRecord);
        String productId = getProductId(scanRecordStr);
        if (TextUtils.isEmpty(productId)) {
            return false;
        }
        for (ParcelUuid parcelUuid : uuids) {
            for (String internalUUID: filter.getDeviceUUID()) {
                // ParcelUuid.toString yields lowercase, so the case-insensitive compare lets
                // filter ids be uppercase.
                if (parcelUuid.toString().equalsIgnoreCase(internalUUID)) {
                    if (productId.equals(PRODUCT_ID_BROWNIE_BRIDGE) || productId.equals(PRODUCT_ID_LUTIN_BRIDGE)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
