/*
 * Logs in to a host over HTTP and reads its list of switch devices. A first GET to login_sid.lua
 * with no response returns a challenge. getDevices hashes that challenge together with the
 * password into a response and repeats the login GET to obtain a session id. It then fetches the
 * device list with that id. Both replies are XML read with a pull parser, where getValue and skip
 * consume whole elements so that each loop only stops at its own closing tag. The host comes from
 * the system property brownie.fritzbox.host, falling back to a default name.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.text.TextUtils;
import android.util.Log;

import com.jalnovia.brownie.data.model.FritzBoxGateway;
import com.jalnovia.brownie.data.model.FritzBoxSwitch;
import com.jalnovia.harmony.discovery.model.AbstractDevice;
import com.jalnovia.harmony.discovery.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FritzBoxUtil {

    /**
     * Holds the two values read from the login reply; either one stays null when the reply lacks
     * that element.
     */
    public static class SessionInfo {
        public String sessionId;
        public String challenge;

        @Override
        public String toString() {
            return String.format("SessionInfo: sessionId: %s,  challenge: %s", sessionId, challenge);
        }
    }

    /**
     * getDevices compares the returned session id with this value and treats a match as a rejected
     * login, returning null.
     */
    public static final String FRITZ_BOX_SESSION_ID = "0000000000000000";
    public static final String SESSION_ID = "session_id";
    public static final String CHALLENGE = "challenge";

    /**
     * Get session info
     * @param userName
     * @param sessionWithUserResponse
     * @throws Exception
     */
    public SessionInfo getSessionInfo(String userName, String sessionWithUserResponse) throws Exception {
        //first call with no sid value, make http://fritz.box/login_sid.lua to get a session_id
        StringBuilder fullUrl = new StringBuilder("http://" + System.getProperty("brownie.fritzbox.host", "fritz.box") + "/login_sid.lua");
        // Builds the query by hand: the username is URL-encoded, but the response is appended as
        // given, and the separator depends on what came before. For example, user "bob" with
        // response "c-h" gives "?username=bob&response=c-h", a response alone gives
        // "?response=c-h", and neither leaves the bare login URL.
        if (!TextUtils.isEmpty(userName)) {
            fullUrl.append("?username=").append(URLEncoder.encode(userName, "UTF-8"));
        }
        if (!TextUtils.isEmpty(sessionWithUserResponse)) {
            if (TextUtils.isEmpty(userName)) {
                fullUrl.append("?response=").append(sessionWithUserResponse);
            } else {
                fullUrl.append("&response=").append(sessionWithUserResponse);
            }
        }
        // Namespace processing is off so that the require checks match tags by their plain names.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser  = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // try-with-resources closes the response stream even if parsing throws; nextTag moves to
        // the root element that getSessionInfo(XmlPullParser) requires.
        try (InputStream in = Utils.getResponseAsStream("GET", fullUrl.toString(), -1, null, null)) {
            parser.setInput(in,
                    null);
            parser.nextTag();
            return getSessionInfo(parser);
        }
    }

    /**
     * Get device list with login info
     * @param challenge
     * @param userName
     * @param pwd
     * @throws Exception
     */
    public FritzBoxGateway getDevices(String challenge, String userName, String pwd) throws Exception {
        // Every piece is encoded as UTF-16LE, two bytes per character here, so a challenge "ab12"
        // and password "pw" give 8 + 2 + 4 = 14 bytes to hash; "-" becomes 0x2D 0x00.
        byte[] bytesPwd = getLittleEndian(pwd);
        byte[] challengeByte = getLittleEndian(challenge);
        byte[] dash = getLittleEndian("-");

        // Collects the password's encoded bytes as uppercase hex, each followed by a space, so
        // "pw" becomes "70 00 77 00 "; this string, not the plain password, is what the gateway
        // stores.
        StringBuilder pwdString = new StringBuilder();



        //Append challenge and dash
        byte[] mergedBytes = new byte[challengeByte.length + dash.length + bytesPwd.length];
        // mergedBytesIndex carries across all three copy loops, so the bytes land in the order
        // challenge, dash, password with no gaps.
        int mergedBytesIndex = 0;
        int challengeByteIndex = 0;
        for (byte b: challengeByte) {
            mergedBytes[mergedBytesIndex] = challengeByte[challengeByteIndex];
            ++mergedBytesIndex;
            ++challengeByteIndex;
        }
        int dashIndex = 0;
        for (byte b : dash) {
            mergedBytes[mergedBytesIndex] = dash[dashIndex];
            ++mergedBytesIndex;
            ++dashIndex;
        }

        //Append password
        int pwdIndex = 0;
        for(byte b : bytesPwd) {
            pwdString.append(String.format("%02X ", b));
            mergedBytes[mergedBytesIndex] = bytesPwd[pwdIndex];
            ++mergedBytesIndex;
            ++pwdIndex;
        }

        // MD5 of the merged bytes yields a 16-byte digest, which the hex loop below turns into 32
        // lowercase characters.
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(mergedBytes);
        byte[] mergedBytesMd5 = md5.digest();

        //Build hex string of the digest
        StringBuffer hexString = new StringBuffer();
        for (byte b : mergedBytesMd5) {
            // Masking with 0xFF gives a value from 0 to 255, so every byte prints as exactly two
            // digits, e.g. -1 becomes "ff".
            hexString.append(String.format("%02x", 0xFF & b));
        }

        // Sends the second login GET with the username and the response "challenge-hash", e.g.
        // "ab12-" followed by the 32 hex digits.
        SessionInfo sessionInfo = getSessionInfo(userName, String.format("%s-%s", challenge, hexString.toString()));
        Log.e("FritzBoxUtil", "challenge: " + sessionInfo.challenge);
        // A match means the host did not grant a session, and the null return makes
        // GetFritzDevices report a login failure.
        if (FRITZ_BOX_SESSION_ID.equals(sessionInfo.sessionId)) {
            return null;
        }
        // With a granted session the device list is fetched at once using the new id, and the
        // credentials are then attached to the returned gateway.
        FritzBoxGateway gateway = getDeviceList(sessionInfo.sessionId);
        gateway.setUserName(userName);
        gateway.setPassword(pwdString.toString());
        return gateway;
        
    }

    /**
     * Reads the children of the root element, which must be named after this class's simple name,
     * SessionInfo, or require throws. Only SID and Challenge are kept and any other child is
     * skipped whole, so the loop's END_TAG is the root's own closing tag.
     */
    private SessionInfo getSessionInfo(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        SessionInfo sessionInfo = new SessionInfo();

        parser.require(XmlPullParser.START_TAG, null, SessionInfo.class.getSimpleName());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the SID
            if ("SID".equals(name)) {
                sessionInfo.sessionId = getValue(parser, name);
            } else if ("Challenge".equals(name)) {
                sessionInfo.challenge = getValue(parser, name);
            } else {
                skip(parser);
            }
        }

        return sessionInfo;
    }

    /**
     * Get fritz device list
     * @param sessionID
     * @throws Exception
     */
    public FritzBoxGateway getDeviceList(String sessionID) throws Exception {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser  = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        // Asks for getdevicelistinfos with the session id appended unencoded; GetFritzDevices also
        // calls this directly when it already holds a session id.
        StringBuilder fullUrl = new StringBuilder("http://" + System.getProperty("brownie.fritzbox.host", "fritz.box") + "/webservices/homeautoswitch.lua?switchcmd=getdevicelistinfos");
        fullUrl.append("&sid=").append(sessionID);

        try (InputStream in = Utils.getResponseAsStream("GET", fullUrl.toString(), -1, null, null)) {
            parser.setInput(in,
                    null);
            parser.nextTag();
            return parseDeviceList(parser);
        }
        
    }

    /**
     * Requires a devicelist root and turns each device child into a FritzBoxSwitch, dropping those
     * that parseDeviceName rejects. setDevices is called only when at least one switch was found.
     */
    private FritzBoxGateway parseDeviceList(XmlPullParser parser) throws XmlPullParserException,
            IOException{
        // Make sure to have the right root tag
        parser.require(XmlPullParser.START_TAG, null, "devicelist");

        FritzBoxGateway gateway = new FritzBoxGateway();
        ArrayList<AbstractDevice> devices = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for device entries
            Log.e("FritzBoxUtil", "name: " + name );
            if ("device".equals(name)) {
                FritzBoxSwitch fritzBoxSwitch = parseDeviceName(parser);
                if (fritzBoxSwitch != null) {
                    devices.add(fritzBoxSwitch);
                }
            } else {
                skip(parser);
            }
        }
        if (devices.size() > 0) {
            gateway.setDevices(devices);
        }
        return gateway;
    }

    /**
     * Parses one device element. The identifier attribute has its spaces replaced by underscores,
     * so "12345 6789" becomes "12345_6789". A switch is returned only if the element has both a
     * name child and a switch child; otherwise the result is null, which parseDeviceList discards.
     */
    private FritzBoxSwitch parseDeviceName(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Make sure to have the right root tag
        parser.require(XmlPullParser.START_TAG, null, "device");
        String id = parser.getAttributeValue(null, "identifier").replaceAll(" ", "_");
        Log.e("FritzBoxUtil", "ingredientId: " + id);

        boolean isSwitch = false;
        String name = null;
        // getValue or skip fully consumes each child element, so the first END_TAG seen here
        // closes the device element itself.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                Log.e("FritzBox", "Device tag name: " + tag );
                if ("name".equals(tag)) {
                    name = getValue(parser, "name");
                    Log.e("FritzBoxUtil", "ingredientName: " + name);
                } else if ("switch".equals(tag)) {
                    isSwitch = true;
                    skip(parser);
                } else {
                    skip(parser);
                }
            }
        }
        if (isSwitch && name != null) {
            FritzBoxSwitch fritzBoxSwitch = new FritzBoxSwitch();
            fritzBoxSwitch.setId(id);
            fritzBoxSwitch.setName(name);
            return fritzBoxSwitch;
        }
        return null;
    }

    /**
     * Reads the text of a simple element and leaves the parser on its END_TAG. An empty element
     * like <SID></SID> returns "", while an element holding child tags fails the closing require
     * with XmlPullParserException.
     */
    private String getValue(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String value = "";
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return value;
    }

    /**
     * Skips the current element and all its descendants by counting depth; for <a><b/></a> the
     * depth goes 1, 2, 1, 0. It must start on a START_TAG and ends on the matching END_TAG, which
     * the caller's next() then steps past.
     */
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

    /**
     * Encodes text as UTF-16LE, low byte first, as the login hash needs; if the charset is
     * unsupported it prints the error and returns null.
     */
    private byte[] getLittleEndian(String pwd){
        try {
            return pwd.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            System.out.println("Could not encode UTF-16LE");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the private getSessionInfo() on a one-thread executor and blocks until it finishes, so
     * the calling thread still waits for the network reply. Failures surface as ExecutionException
     * from get, and the finally block shuts the executor down so its thread ends either way.
     */
    public SessionInfo getFritzSessionInfo() throws ExecutionException, InterruptedException {
        ExecutorService executor = new ScheduledThreadPoolExecutor(1);
        Future<SessionInfo> sessionInfoFuture =  executor.submit(new Callable<SessionInfo>() {
            @Override
            public SessionInfo call() throws Exception {
                return getSessionInfo();
            }
        });
        try {
            return sessionInfoFuture.get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Get session info
     * @throws Exception
     */
    private SessionInfo getSessionInfo() throws Exception {
        // Performs the first login GET with no username or response, which yields the challenge
        // that getDevices needs; errors are printed and rethrown unchanged.
        SessionInfo sessionInfo = null;
        //first call with no sid value, make http://fritz.box/login_sid.lua to get a session_id
        try {
            sessionInfo = getSessionInfo(null, null);
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            throw uhe;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        if (null != sessionInfo && sessionInfo.sessionId != null) {

        }
        return sessionInfo;
    }
}
