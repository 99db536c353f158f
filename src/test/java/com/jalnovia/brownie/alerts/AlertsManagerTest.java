package com.jalnovia.brownie.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.data.model.Alert;
import com.jalnovia.brownie.data.model.Logs;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** AlertsManager's query of log: the first 30 alerts ordered by "read", so unread ones come first. */
public class AlertsManagerTest extends SignedInBase {

    @Test
    public void alertsAreTheFirstThirtyByReadState() {
        signIn();
        for (int i = 0; i < 30; i++) {
            Map<String, Object> alert = new HashMap<>();
            alert.put("ts", 1700001000000L + i);
            alert.put("code", "lowbat");
            alert.put("txt", "Battery low " + i);
            alert.put("type", "warn");
            alert.put("read", 0L);
            report("log/more-" + i, alert);
        }
        Host.idleUntil("the alerts", () -> {
            Logs logs = ApplicationManager.getInstance().getAlertsManager().getAppDataModerator().getLogs();
            return logs != null && logs.getAlerts() != null && logs.getAlerts().containsKey("more-27");
        });
        Map<String, Alert> alerts = ApplicationManager.getInstance().getAlertsManager().getAppDataModerator()
                .getLogs().getAlerts();
        assertEquals(30, alerts.size());
        assertTrue(alerts.containsKey("alert-1"));
        for (Alert alert : alerts.values()) {
            assertEquals(0, alert.getRead());
        }
    }
}
