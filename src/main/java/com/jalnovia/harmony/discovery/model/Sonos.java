/*
 * Models a Sonos media player found by discovery. setDiscoveryResponse records its ip, description
 * location, port, service type and usn. retrieveDetails returns a Callable that posts a SOAP
 * GetCurrentTransportActions request to the player's AVTransport control URL. Only when the
 * returned actions include set or play does it download the description document at location,
 * filling in the id and the room, display and model names and building the display name. The
 * nested parser helpers share one parser, and each consumes exactly the element it starts on, so
 * the caller's loop resumes at the next sibling.
 */
package com.jalnovia.harmony.discovery.model;

import android.util.Log;

import com.jalnovia.harmony.discovery.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Sonos extends AbstractDevice {
    /**
     * Filled with ip and port from setDiscoveryResponse, so both must be set before the details
     * fetch.
     */
    private static final String URL_FORMAT = "http://%s:%s/MediaRenderer/AVTransport/Control";
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "text/xml; charset=\"utf-8\"";
    private static final String SOAPACTION_HEADER = "SOAPACTION";
    private static final String SOAPACTION_HEADER_VALUE = "urn:schemas-upnp-org:service:AVTransport:1#GetCurrentTransportActions";
    /**
     * SOAP body asking for the transport actions of instance 0; it is sent unchanged on every
     * fetch.
     */
    private static final String POST_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:GetCurrentTransportActions xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
            "<InstanceID>0</InstanceID>" +
            "</u:GetCurrentTransportActions>" +
            "</s:Body></s:Envelope>";
    /**
     * Filled by parseDevice from the description document; roomName and displayName feed the
     * composed name.
     */
    private String roomName;
    private String displayName;

    private String modelName;

    /**
     * Starts with five media flags, which assignCapabilities does not change.
     */
    public Sonos() {
        type = "media";
        capabilities = new HashMap<>(5);
        capabilities.put("tog", 1);
        capabilities.put("on", 1);
        capabilities.put("vol", 1);
        capabilities.put("scn", 1);
        capabilities.put("skp", 1);
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse response) {
        discoveryResponse = response;
        if (response != null) {
            ip = response.getIp();
            String url = location = response.getProperty("location");
            Pattern pattern = Pattern.compile("(http://\\S*:)(\\d+)(/)(.*)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                port = matcher.group(2);
            }
            serviceType = response.getProperty("serviceType");
            usn = response.getProperty("usn");
        }
    }

    @Override
    public void assignCapabilities(DiscoveryResponse response) {
        // Throws on any call, so capabilities stay as the constructor set them.
        throw new IllegalAccessError("Sonos.assignCapabilities should not be invoked");
    }


    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        return new Callable<AbstractDevice>() {
            @Override
            public AbstractDevice call() throws Exception {
                // Any exception from either request or parse is printed and swallowed, so call()
                // returns this device even when details could not be fetched.
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // Namespace processing is off, so tags are matched by their prefixed names
                    // such as "s:Envelope".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    InputStream inputStream;

                    HashMap<String, String> headers = new HashMap<String, String>(2);
                    headers.put(SOAPACTION_HEADER, SOAPACTION_HEADER_VALUE);
                    headers.put(CONTENT_TYPE_HEADER, CONTENT_TYPE_HEADER_VALUE);

                    String url = String.format(URL_FORMAT, ip, port);
                    // Posts with the SOAPACTION and XML content-type headers; this method must
                    // close the returned stream.
                    inputStream = Utils.getResponseAsStream("POST", url, CONNECTION_TIMEOUT, POST_BODY, headers);

                    boolean shouldCallGetDetails;
                    try {
                        parser.setInput(inputStream, null);
                        parser.nextTag();
                        shouldCallGetDetails = shouldGetDetails(parser);
                    } finally {
                        // The first stream is closed before the second request, whatever the
                        // outcome of the parse.
                        inputStream.close();
                    }
                    // The description document is fetched only when the player lists set or play
                    // among its current actions.
                    if (shouldCallGetDetails) {
                        inputStream = Utils.getResponseAsStream("GET", location, CONNECTION_TIMEOUT, null, null);
                        try {
                            parser.setInput(inputStream, null);
                            parser.nextTag();
                            parseRoot(parser);
                        } finally {
                            inputStream.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Sonos.this;
            }

            // Walks Envelope, Body and GetCurrentTransportActionsResponse, skipping every other
            // element, then splits the Actions text on commas with surrounding spaces. For example
            // "Set, Stop,Play" yields Set, Stop and Play, and because the match ignores case, the
            // result is true.
            private boolean shouldGetDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, "s:Envelope");
                boolean shouldGet = false;
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("s:Body".equals(name)) {
                        parser.require(XmlPullParser.START_TAG, null, "s:Body");
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();
                            if ("u:GetCurrentTransportActionsResponse".equals(name)) {
                                parser.require(XmlPullParser.START_TAG, null, "u:GetCurrentTransportActionsResponse");
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if ("Actions".equals(name)) {
                                        String actions = getValue(parser, "Actions");
                                        String[] actionArray;
                                        Log.e("Sonos", "actionsValue: " + actions);
                                        actionArray = actions.split("\\s*,\\s*");
                                        for (String action : actionArray) {
                                            if ("set".equalsIgnoreCase(action) || "play".equalsIgnoreCase(action)) {
                                                shouldGet = true;
                                            }
                                        }
                                    } else {
                                        skip(parser);
                                    }
                                }
                            } else {
                                skip(parser);
                            }
                        }
                    } else {
                        skip(parser);
                    }
                }
                return shouldGet;
            }

            // Expects the parser on the root start tag and hands each device child to parseDevice.
            private void parseRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, "root");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("device".equals(name)) {
                        parseDevice(parser);
                    } else {
                        skip(parser);
                    }
                }
            }

            private void parseDevice(XmlPullParser parser) throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, "device");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tagName = parser.getName();
                    // The id is the text after "uuid:" when present, for example "uuid:abc123"
                    // gives "abc123"; otherwise it is the whole UDN.
                    if ("UDN".equals(tagName)) {
                        String udn = getValue(parser, "UDN");
                        Pattern regex = Pattern.compile("(uuid:)(\\S*)");
                        Matcher regexMatcher = regex.matcher(udn);
                        if (regexMatcher.find()) {
                            id = regexMatcher.group(2);
                        } else {
                            id = udn;
                        }
                    } else if ("roomName".equals(tagName)) {

                        roomName = getValue(parser, "roomName");
                    } else if ("displayName".equals(tagName)) {
                        displayName = getValue(parser, "displayName");
                    } else if ("modelName".equals(tagName)) {
                        modelName = getValue(parser, "modelName");
                    } else {
                        skip(parser);
                    }
                }
                // roomName must be set by this point. A room name containing sonos in any letter
                // case, such as "SonosRoom", gives "SonosRoom (Living)", while "Kitchen" gives
                // "Kitchen Sonos (Living)".
                Pattern sonosRegex = Pattern.compile("(\\S*)([Ss][Oo][Nn][Oo][Ss])(\\S*)");
                Matcher nameMatcher = sonosRegex.matcher(roomName);
                if (nameMatcher.find()) {
                    name = String.format("%s (%s)", roomName, displayName);
                } else {
                    name = String.format("%s Sonos (%s)", roomName, displayName);
                }
            }

            // Returns the element's text, or an empty string for an empty element, and leaves the
            // parser on its end tag so the caller's loop moves on.
            private String getValue(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
                String value = "";
                parser.require(XmlPullParser.START_TAG, null, tag);
                if (parser.next() == XmlPullParser.TEXT) {
                    value = parser.getText();
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, null, tag);
                return value;
            }

            // Consumes the current element and all its children by counting start and end tags
            // from depth 1; for example on <a><b/></a> it reaches depth 2 at b and returns after
            // the end tag of a.
            private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    throw new IllegalStateException();
                }
                int depth = 1;
                while (depth != 0) {
                    switch (parser.next()) {
                        case XmlPullParser.END_TAG:
                            depth--;
                            break;
                        case XmlPullParser.START_TAG:
                            depth++;
                            break;
                    }
                }
            }
        };
    }

    public String getModelName() {
        return modelName;
    }

    @Override
    public String toString() {
        return String.format("{ip: %s, name: %s, mac address: %s, modelName: %s, capabilities: {%s}}", ip, name, macAddress, modelName, capabilities);
    }
}
