// Stand-in for a Belkin WeMo switch on the LAN: its SSDP answer (basicevent) and its device
// description (setup.xml) on ip:49153. Not the real device.
package com.jalnovia.standin.lan;

import java.io.IOException;

public final class WemoSwitch {

    public static final int PORT = 49153;

    public final String ip;
    public final String udn;
    public final String friendlyName;

    public WemoSwitch(String ip, String udn, String friendlyName) {
        this.ip = ip;
        this.udn = udn;
        this.friendlyName = friendlyName;
    }

    /** delayMs holds each description fetch back, as a slow device does. */
    public WemoSwitch start(long delayMs) throws IOException {
        Lan.start();
        String location = "http://" + ip + ":" + PORT + "/setup.xml";
        Lan.listen(Lan.SSDP_PORT, ip, probe -> Lan.ssdp(probe, location, "uuid:" + udn,
                "Unspecified, UPnP/1.0, Unspecified", "urn:Belkin:service:basicevent:1"));
        Lan.http(ip, PORT, exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/setup.xml")) {
                return new Object[] {404, "text/plain", "not found"};
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return SonosPlayer.xml("<?xml version=\"1.0\"?><root xmlns=\"urn:Belkin:device-1-0\"><specVersion><major>1</major>"
                    + "<minor>0</minor></specVersion><device><deviceType>urn:Belkin:device:controllee:1</deviceType>"
                    + "<friendlyName>" + SonosPlayer.escape(friendlyName) + "</friendlyName><manufacturer>Belkin International Inc."
                    + "</manufacturer><modelName>Socket</modelName><UDN>uuid:" + udn + "</UDN></device></root>");
        });
        return this;
    }
}
