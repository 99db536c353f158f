// Stand-in for a Sonos player on the LAN: its SSDP answer (ZonePlayer), the device description,
// the AVTransport SOAP control and the ContentDirectory browse of its favourites (FV:2), on
// ip:1400. Not the real player.
package com.jalnovia.standin.lan;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SonosPlayer {

    public static final int PORT = 1400;
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
            + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>%s</s:Body></s:Envelope>";

    public final String ip;
    public final String uuid;
    public final String roomName;
    public final String displayName;
    public final String modelName;
    /** title: stream URI, in the order the player lists them. */
    public final Map<String, String> favourites = new LinkedHashMap<>();

    public SonosPlayer(String ip, String uuid, String roomName, String displayName, String modelName) {
        this.ip = ip;
        this.uuid = uuid;
        this.roomName = roomName;
        this.displayName = displayName;
        this.modelName = modelName;
    }

    public SonosPlayer start() throws IOException {
        Lan.start();
        String location = "http://" + ip + ":" + PORT + "/xml/device_description.xml";
        Lan.listen(Lan.SSDP_PORT, ip, probe -> Lan.ssdp(probe, location, "uuid:" + uuid,
                "Linux UPnP/1.0 Sonos/57.3-77280 (ZPS1)", "upnp:rootdevice", "urn:schemas-upnp-org:device:ZonePlayer:1"));
        Lan.http(ip, PORT, this::handle);
        return this;
    }

    private Object[] handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String request = Lan.body(exchange);
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        if (path.equals("/xml/device_description.xml")) {
            return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType>"
                    + "<friendlyName>" + ip + " - " + displayName + "</friendlyName><manufacturer>Sonos, Inc.</manufacturer>"
                    + "<modelName>" + modelName + "</modelName><UDN>uuid:" + uuid + "</UDN>"
                    + "<roomName>" + roomName + "</roomName><displayName>" + displayName + "</displayName>"
                    + "</device></root>");
        }
        // The action list is fixed whatever the transport is doing, unlike a real player, whose
        // list follows its state.
        if (path.equals("/MediaRenderer/AVTransport/Control") && action.endsWith("#GetCurrentTransportActions")) {
            return xml(String.format(ENVELOPE, "<u:GetCurrentTransportActionsResponse"
                    + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><Actions>Set, Stop, Pause, Play, X_DLNA_SeekTime"
                    + "</Actions></u:GetCurrentTransportActionsResponse>"));
        }
        // StartingIndex and RequestedCount are ignored, so every favourite comes back in one
        // response.
        if (path.equals("/MediaServer/ContentDirectory/Control") && action.endsWith("#Browse")
                && request.contains("<ObjectID>FV:2</ObjectID>")) {
            StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\""
                    + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
            int n = 0;
            for (Map.Entry<String, String> favourite : favourites.entrySet()) {
                didl.append("<item id=\"FV:2/").append(++n).append("\" parentID=\"FV:2\" restricted=\"false\"><dc:title>")
                        .append(escape(favourite.getKey())).append("</dc:title><upnp:class>object.itemobject.item.sonos-favorite")
                        .append("</upnp:class><res protocolInfo=\"x-rincon-mp3radio:*:*:*\">").append(escape(favourite.getValue()))
                        .append("</res></item>");
            }
            didl.append("</DIDL-Lite>");
            return xml(String.format(ENVELOPE, "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                    + "<Result>" + escape(didl.toString()) + "</Result><NumberReturned>" + n + "</NumberReturned><TotalMatches>"
                    + n + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse>"));
        }
        // Any other request, including other actions a real player supports, gets this bare fault
        // with no UPnP error code.
        return new Object[] {500, "text/xml", String.format(ENVELOPE, "<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring></s:Fault>")};
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Object[] xml(String body) {
        return new Object[] {200, "text/xml; charset=\"utf-8\"", body};
    }
}
