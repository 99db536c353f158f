/*
 * Feeds six alerts into AppDataModerator.parseLogInfo, then fires one event at LogsAdapter so it
 * builds its alert list. The test checks how many unread alerts remain, which are critical, and
 * which ids the mark-all-as-read JSON names.
 */
package com.jalnovia.brownie.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.data.AppDataModerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The unread alerts (J34): read ones drop out, alerts of one device and code count once, a
 * bridge's disconnection is critical, and marking all as read covers the merged ones.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsAdapterTest {

    /**
     * Every alert shares the same timestamp and the type "warn", and its text equals its code;
     * args holds a single id under the given key.
     */
    private static Map<String, Object> alert(String code, long read, String idName, String id) {
        Map<String, Object> args = new HashMap<>();
        args.put(idName, id);
        Map<String, Object> alert = new HashMap<>();
        alert.put("ts", 1700000000000L);
        alert.put("code", code);
        alert.put("txt", code);
        alert.put("type", "warn");
        alert.put("read", read);
        alert.put("args", args);
        return alert;
    }

    @Test
    public void unreadAlerts() {
        Map<String, Object> log = new HashMap<>();
        log.put("a1", alert("lowbat", 0, "buttonId", "C1"));
        log.put("a2", alert("nodev", 0, "gatewayId", "g1"));
        log.put("a3", alert("nodev", 0, "gatewayId", "g1"));
        log.put("a4", alert("nodev", 0, "gatewayId", "g2"));
        log.put("a5", alert("discon", 1, "bridgeId", "B1"));
        log.put("a6", alert("discon", 0, "bridgeId", "B2"));
        Map<String, Object> logs = new HashMap<>();
        logs.put("logs", log);
        AppDataModerator.getInstance().parseLogInfo(logs);
        // These two event codes, with null payloads, are what the adapter reacts to here.
        LogsAdapter.getInstance().onEventReceived((short) 7002, (short) 1001, null, null, null);

        // a5 is read and drops out. a2 and a3 share code nodev and gateway g1, so they merge. That
        // leaves lowbat C1, nodev g1, nodev g2 and discon B2, which makes 4.
        assertEquals(4, LogsAdapter.getInstance().getUiAlerts().size());
        // Only the unread bridge disconnection counts, keyed as code, two underscores, then the
        // id.
        assertEquals(Arrays.asList("discon__B2"), LogsAdapter.getInstance().getCriticalErrors());
        String markAll = LogsAdapter.getInstance().markAllAlertsAsRead();
        // The merged alert covers both a2 and a3; a5 was already read, so it is left out.
        assertTrue(markAll, markAll.contains("\"a2\"") && markAll.contains("\"a3\"") && markAll.contains("\"a6\""));
        assertFalse(markAll, markAll.contains("\"a5\""));
    }
}
