/*
 * Checks BleUtil's reading of a bridge advertisement: the service UUIDs it parses from the raw
 * record, the product id it reads from the manufacturer data, and which product ids and data
 * lengths count as a discovered bridge.
 */
package com.jalnovia.brownie.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The bridge's advertisement rule that the BLE scan of the bridge setup (J16) rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {

    /**
     * The 16-bit service FE61 written in the full Bluetooth base UUID form.
     */
    private static final String FE61 = "0000fe61-0000-1000-8000-00805f9b34fb";

    /**
     * Builds a raw record of three length-prefixed fields: flags, a 16-bit service list holding
     * FE61 low byte first, and manufacturer data whose length byte counts the 0xFF type byte plus
     * the given bytes, so two bytes give 3.
     */
    private static byte[] advertisement(int... manufacturerData) {
        byte[] record = new byte[9 + manufacturerData.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x61, (byte) 0xFE, (byte) (manufacturerData.length + 1), (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < manufacturerData.length; i++) {
            record[head.length + i] = (byte) manufacturerData[i];
        }
        return record;
    }

    @Test
    public void bridgeIsRecognisedByServiceAndExactProductId() {
        BLEScanFilter filter = new BLEScanFilter();
        // The filter holds the UUID in upper case while parsing yields lower case, so a true
        // result also shows the match ignores case.
        filter.setDeviceUUID(new HashSet<>(Arrays.asList(FE61.toUpperCase())));

        byte[] bridge = advertisement(0x00, 0x01);
        List<ParcelUuid> uuids = BleUtil.parseFromBytes(bridge);
        assertEquals(Arrays.asList(ParcelUuid.fromString(FE61)), uuids);
        assertEquals("0001", BleUtil.getProductId(BleUtil.bytesToHexStr(bridge)));
        assertTrue(BleUtil.isProductDiscovered(uuids, filter, bridge));
        // Both 0001 and 0401 count; three data bytes or id 0002 do not, although the same uuids
        // list is passed each time and only the record bytes change.
        assertTrue(BleUtil.isProductDiscovered(uuids, filter, advertisement(0x04, 0x01)));

        assertFalse(BleUtil.isProductDiscovered(uuids, filter, advertisement(0x00, 0x01, 0x02)));
        assertFalse(BleUtil.isProductDiscovered(uuids, filter, advertisement(0x00, 0x02)));
        // A record with only the flags field and no service list parses to null, not an empty
        // list.
        assertNull(BleUtil.parseFromBytes(new byte[]{2, 0x01, 0x06}));
    }
}
