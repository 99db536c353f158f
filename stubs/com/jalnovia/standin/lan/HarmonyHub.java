// Stand-in for a Logitech Harmony hub on the LAN: its SSDP answer alone (the app links the hub
// through the cloud, not over the LAN). Not the real hub.
package com.jalnovia.standin.lan;

import java.io.IOException;

public final class HarmonyHub {

    private HarmonyHub() {
    }

    public static void start(String ip, String uuid) throws IOException {
        Lan.start();
        Lan.listen(Lan.SSDP_PORT, ip, probe -> Lan.ssdp(probe, "http://" + ip + ":8088/", "uuid:" + uuid,
                "Linux UPnP/1.0 Harmony/4.15", "urn:myharmony-com:device:harmony:1"));
    }
}
