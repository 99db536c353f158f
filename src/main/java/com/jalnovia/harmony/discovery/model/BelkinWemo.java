/*
 * Models one WeMo device found by SSDP and completes it by fetching and parsing its XML
 * description. setDiscoveryResponse copies ip, location, usn and serviceType from the response and
 * takes the port out of location. retrieveDetails returns a Callable that GETs the location
 * document and walks root, then device, filling id from UDN and name from friendlyName. The
 * Callable changes this same object and returns it, so any holder of the reference sees the filled
 * fields once the future completes.
 */
package com.jalnovia.harmony.discovery.model;

import com.jalnovia.harmony.discovery.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BelkinWemo extends AbstractDevice {

    public BelkinWemo () {

        // Every WeMo is typed "lamp" with the toggle and on capabilities, each set to 1. The map's
        // initial capacity is 5, but it holds only these two entries.
        this.type = "lamp";
        this.capabilities = new HashMap<>(5);
        this.capabilities.put(CAP_TOG, 1);
        this.capabilities.put(CAP_ON, 1);
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        this.discoveryResponse = discoveryResponse;

        // A null response is stored as is and leaves every other field untouched.
        if (discoveryResponse != null) {
            this.ip = discoveryResponse.getIp();

            this.location = discoveryResponse.getProperty(AbstractDevice.PROP_LOCATION);

            final Pattern locationPattern = Pattern.compile("(http://\\S*:)(\\d+)(/)(.*)");
            final Matcher locationMatcher = locationPattern.matcher(location);

            if (locationMatcher.find()) {
                this.port = locationMatcher.group(2);
            }

            this.usn = discoveryResponse.getProperty(AbstractDevice.PROP_USN);

            this.serviceType = discoveryResponse.getProperty(AbstractDevice.PROP_SERVICE_TYPE);

        }
    }

    @Override
    public void assignCapabilities(DiscoveryResponse discoveryResponse) {
        // Capabilities are fixed in the constructor, so this hook throws instead of reading the
        // response.
        throw new IllegalAccessError("BelkinWemo.assignCapabilities should not be invoked");
    }

    @Override
    public Callable<AbstractDevice> retrieveDetails() {
        return new Callable<AbstractDevice>() {
            @Override
            public AbstractDevice call() throws Exception {
                XmlPullParser xmlPullParser = null;
                try {
                    XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                    xmlPullParser = xmlPullParserFactory.newPullParser();
                    // With namespace processing off, tags are matched by their literal names, and
                    // require() is called with a null namespace.
                    xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                    // Reads the document served at location, which only setDiscoveryResponse
                    // assigns, so that call must come first.
                    xmlPullParser.setInput(Utils.getResponseAsStream("GET", location, -1, null, null), null);
                    // Moves past the prolog and whitespace to the first start tag, which parseRoot
                    // then requires to be root.
                    xmlPullParser.nextTag();
                    parseRoot(xmlPullParser);

                } catch (Exception ex) {

                    // Any fetch or parse failure is printed and swallowed. The device is still
                    // returned with whatever fields were set before the failure, so id and name
                    // may be null.
                    ex.printStackTrace();
                }

                return BelkinWemo.this;
            }

            private void parseRoot(XmlPullParser parser) throws XmlPullParserException, IOException {

                parser.require(XmlPullParser.START_TAG, null, "root");

                // Each child element is consumed whole by parseDevice or skip, so the next END_TAG
                // seen here is the closing root tag itself, which ends the loop.
                while (parser.next() != XmlPullParser.END_TAG) {

                    // Text and whitespace between elements are passed over.
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String tagName = parser.getName();
                    if ("device".equals(tagName)) {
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

                    String name = parser.getName();

                    // Only UDN and friendlyName directly under device are read. Every other child,
                    // including any nested element tree, is skipped in full.
                    if ("UDN".equals(name)) {

                        String udn = getValue(parser, "UDN");

                        // Strips a "uuid:" prefix, so "uuid:abc-123" gives id "abc-123". A value
                        // without the prefix is used whole.
                        Pattern pattern = Pattern.compile("(uuid:)(\\S*)");
                        Matcher matcher = pattern.matcher(udn);
                        if (matcher.find()) {

                            BelkinWemo.this.id = matcher.group(2);
                        } else {

                            BelkinWemo.this.id = udn;
                        }

                    } else if ("friendlyName".equals(name)) {

                        BelkinWemo.this.name = getValue(parser, "friendlyName");
                    } else {

                        skip(parser);
                    }

                }

            }

            // Returns the element's text, or "" for an element with no text such as an empty
            // friendlyName. Either way the parser is left on the element's END_TAG, where the
            // caller's loop expects it.
            private String getValue(XmlPullParser parser, String name) throws IOException, XmlPullParserException {

                parser.require(XmlPullParser.START_TAG, null, name);

                String value = "";
                if (parser.next() == XmlPullParser.TEXT) {

                    value = parser.getText();
                    parser.nextTag();
                }

                parser.require(XmlPullParser.END_TAG, null, name);

                return value;
            }

            // Consumes the current element and all its descendants by tracking depth. For an
            // element a holding an empty b, depth goes 1, 2, 1, 0, and the parser stops on the end
            // of a.
            private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

                // Must start on a START_TAG, or the depth count would be off from the first step.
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

    @Override
    public String toString() {
        return String.format("{ip: %s, id: %s, name: %s, usn: %s, service Type: %s, capabilities: {%s}}", ip, id, name, usn, serviceType, capabilities);
    }
}
