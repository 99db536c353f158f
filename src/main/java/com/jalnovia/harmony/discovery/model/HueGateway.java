/*
 * Models a bridge that is found by an SSDP multicast probe, paired by polling its HTTP API until
 * it grants a username, and then enumerated into lamp devices and scenes. setDiscoveryResponse or
 * setData supplies the address that every URL is built from. The token comes from startPairing,
 * copyToken or setData and is placed in the path of each enumeration request. pairingRequired is
 * the shared state behind getIncompleteList: setDiscoveryResponse, a missing token in enumerate
 * and a rejected token set it, while copyToken and a successful light listing clear it.
 * pairingStopped is volatile because the pairing loop runs on whatever thread calls the returned
 * Callable, while stopPairing and updatePairStopped are called from other threads.
 */
package com.jalnovia.harmony.discovery.model;

import android.text.TextUtils;

import com.jalnovia.harmony.discovery.Logger;
import com.jalnovia.harmony.discovery.PairingMonitor;
import com.jalnovia.harmony.discovery.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HueGateway extends AbstractGateway {

    /**
     * Starts false and becomes true on a pairing success or on stopPairing. Only updatePairStopped
     * sets it back to false, so a Callable from startPairing that is called after a finished run
     * returns at once unless updatePairStopped ran first.
     */
    private volatile boolean pairingStopped;

    public HueGateway() {
        super();
        // A new gateway has no token yet, so it starts out needing pairing.
        this.pairingRequired = true;
        this.plugin = "hue";
        this.name = "Philips hue Bridge";
        this.make = "Philips";
        this.model = "hue Bridge";
        this.prio = 1;
    }

    public static byte[] getProbe() {
        StringBuilder sb = new StringBuilder();
        sb.append("M-SEARCH * HTTP/1.1\r\n");
        sb.append("HOST: 239.255.255.250:1900\r\n");
        sb.append("MAN: \"ssdp:discover\"\r\n");
        sb.append("MX: 2\r\n");
        sb.append("ST: urn:schemas-upnp-org:device:basic:1\r\n\r\n");
        return sb.toString().getBytes();
    }

    /**
     * Nothing is sent until the returned Callable is called. Each pass POSTs a device type to
     * /api, and every pass, whether it succeeds, fails or throws, is followed by a one-second
     * sleep. An unreachable bridge is therefore retried about once a second until pairingStopped
     * is set.
     */
    @Override
    public Callable<Void> startPairing(final PairingMonitor monitor) {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                while (!pairingStopped) {
                    try {
                        // ip is read again on every pass, so a new address from
                        // setDiscoveryResponse or setData is used on the next attempt.
                        String url = String.format("http://%s/api", ip);
                        String body = "{\"devicetype\": \"Logitech Brownie\"}";
                        String response = Utils.sendPost(url, body);
                        // "error" is tested first, so a body that contains both words is treated
                        // as not yet accepted.
                        if (response.contains("error")) {
                            // Not accepted yet; retry after the pause below.
                        } else if (response.contains("success")) {
                            // Expects a reply such as [{"success":{"username":"abc"}}], which sets
                            // token to "abc". Any other shape throws a JSONException, which is
                            // caught below, and the loop tries again.
                            JSONArray jsonArray;
                            jsonArray = new JSONArray(response);
                            JSONObject jArray = jsonArray.getJSONObject(0);
                            JSONObject obj = jArray.getJSONObject("success");
                            token = obj.getString("username");
                            // The flag is set before the callback, so the loop ends after this
                            // pass's one-second sleep.
                            pairingStopped = true;
                            // The callback runs on a separate thread so the pairing Callable does
                            // not wait for it, and it may run before or after the Callable
                            // returns.
                            new Thread() {
                                public void run() {
                                    monitor.onPairingSuccessful(HueGateway.this);
                                }
                            }.start();
                        }
                        // Sleep 1 sec between pairing requests.
                    } catch (Exception e) {
                        // Failures in the request or the parsing are logged and the loop goes on,
                        // including the NullPointerException that results if sendPost returned
                        // null.
                        Logger.debug("HueGateway", "Starting Pairing",
                                "Exception :" + convertPrintTraceToString(e));
                        e.printStackTrace();
                    }
                    // The sleep sits outside the first try, so it also runs after a success. An
                    // interrupt is logged and swallowed, so interrupting the thread does not end
                    // the loop, and only pairingStopped does.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.debug("HueGateway", "Send one request every second",
                                "Exception :" + convertPrintTraceToString(e));
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
    }

    @Override
    public void stopPairing() {
        // A running loop notices this only at its next check, after any request in flight and the
        // one-second sleep have finished.
        pairingStopped = true;
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        // A null response is ignored. Otherwise pairingRequired is set even if a token is already
        // held, so getIncompleteList reports 0 until enumerate succeeds or copyToken is called.
        if (discoveryResponse != null) {
            this.ip = discoveryResponse.getIp();
            this.udn = discoveryResponse.getProperty("udn");
            this.serviceType = discoveryResponse.getProperty("serviceType");
            this.scanMethod = discoveryResponse.getProperty("scanMethod");
            this.pairingRequired = true;
        }
    }

    @Override
    public void updatePairStopped() {
        // Must run before a new Callable from startPairing is called, because the flag stays true
        // after a success or after stopPairing.
        pairingStopped = false;
    }

    @Override
    public boolean isAvailable(String ip) {
        // An exact string match against the stored address. It is false while no address is known,
        // for example before setDiscoveryResponse or setData.
        if (this.ip == null) {
            return false;
        } else {
            return this.ip.equals(ip);
        }
    }

    @Override
    public Callable<AbstractGateway> enumerate() {
        // Returns null rather than a Callable when there is no token, so callers must check for
        // null. With a token, the Callable always returns this gateway, even when getLights failed
        // or reset the token.
        if (token == null) {
            pairingRequired = true;
            return null;
        } else {
            return new Callable<AbstractGateway>() {
                @Override
                public AbstractGateway call() throws Exception {
                    getLights();
                    return HueGateway.this;
                }
            };
        }
    }

    /**
     * Rebuilds devices from GET /lights, one HueLamp per key. Only an "unauthorized user" error
     * reply drops the token and forces pairing again; other exceptions are logged and keep it.
     * Scene errors are caught separately.
     */
    private void getLights() {
        try {
            String url = String.format("http://%s/api/%s/lights", ip, token);
            String response = Utils.sendGet(url);
            // Errors arrive as a JSON array, while the listing is parsed as an object keyed by
            // light id, so a leading "[" together with this phrase marks a rejected token. The
            // early return keeps devices and scenes as they were.
            if (response != null && response.trim().startsWith("[") && response.contains("unauthorized user")) {
                //drop the token and require pairing again
                pairingRequired = true;
                token = null;
                return;
            }
            // Any reply that is not a JSON object fails here and jumps to the catch, leaving
            // devices, scenes and pairingRequired unchanged.
            JSONObject jObject = new JSONObject(response);
            Logger.debug("Hue Gateway", "getLights", "Lights : " + jObject.toString());
            Iterator<?> keys = jObject.keys();
            String storedAs;
            String lightType;
            AbstractDevice lamp;
            if (keys != null) {
                // The list is replaced only after the reply has parsed. A failure partway through
                // the loop leaves devices holding only the lamps added so far, and pairingRequired
                // is not cleared.
                devices = new ArrayList<AbstractDevice>();
                while (keys.hasNext()) {
                    HashMap<String, Object> capabilities;
                    String key = (String) keys.next();
                    // An entry that is not an object throws ClassCastException, which the outer
                    // catch handles.
                    JSONObject value = (JSONObject) jObject.get(key);
                    // No type in the list entry: fetch the single light to get it
                    if (!value.has("type")) {
                        // Costs one extra request per light that lacks a type. If this request
                        // fails, the rest of the enumeration stops.
                        url = String.format("http://%s/api/%s/lights/%s", ip, token, key);
                        response = Utils.sendGet(url);
                        JSONObject jobj = new JSONObject(response);
                        lightType = jobj.getString("type");
                    } else {
                        lightType = value.getString("type");
                    }

                    // Types are compared without regard to case. For example, "Dimmable light"
                    // gives tog, on and brt. Only "Color light" adds ctconv, and "Extended color
                    // light" and any unrecognised type both get the same six keys: tog, on, brt,
                    // hue, xy and ctmp.
                    capabilities = new HashMap<String, Object>(4);
                    if ("On/off light".equalsIgnoreCase(lightType)) {
                        capabilities.put("tog", 1);
                        capabilities.put("on", 1);
                    } else if ("Dimmable light".equalsIgnoreCase(lightType)) {
                        capabilities.put("tog", 1);
                        capabilities.put("on", 1);
                        capabilities.put("brt", 1);
                    } else if ("Color Temperature Light".equalsIgnoreCase(lightType)) {
                        capabilities.put("tog", 1);
                        capabilities.put("on", 1);
                        capabilities.put("brt", 1);
                        capabilities.put("ctmp", 1);
                    } else if ("Color light".equalsIgnoreCase(lightType)) {
                        capabilities.put("tog", 1);
                        capabilities.put("on", 1);
                        capabilities.put("brt", 1);
                        capabilities.put("hue", 1);
                        capabilities.put("xy", 1);
                        capabilities.put("ctmp", 1);
                        capabilities.put("ctconv", 1);
                    } else if ("Extended color light".equalsIgnoreCase(lightType)) {
                        capabilities.put("tog", 1);
                        capabilities.put("on", 1);
                        capabilities.put("brt", 1);
                        capabilities.put("hue", 1);
                        capabilities.put("xy", 1);
                        capabilities.put("ctmp", 1);
                    } else {
                        //Default being: Color Extended light
                        capabilities.put("tog", 1);
                        capabilities.put("on", 1);
                        capabilities.put("brt", 1);
                        capabilities.put("hue", 1);
                        capabilities.put("xy", 1);
                        capabilities.put("ctmp", 1);
                    }

                    //build the lamp from the light's id and name

                    storedAs = value.getString("name");
                    lamp = new HueLamp();
                    // The id is the prefix plus the bridge's light key, so key "3" becomes "hue3".
                    // getHueScenes builds the same form so that scene light states point at these
                    // lamps.
                    lamp.setId(String.format("%s%s", "hue", key));
                    lamp.setName(storedAs);
                    lamp.setCapabilities(capabilities);

                    devices.add(lamp);

                }
            }
            // Update to false only when devices were successfully enumerated.
            pairingRequired = false;
            // Scenes are read only after the lights succeeded. getHueScenes has its own catch, so
            // a scene failure cannot undo devices or pairingRequired.
            getHueScenes();
        } catch (Exception e) {
            // pairingRequired keeps its earlier value here, for example true after
            // setDiscoveryResponse.
            Logger.debug("HueGateWay", "GetHue Light", "Get Hue Ingredient Exception :" + convertPrintTraceToString(e));
        }
    }

    /**
     * Lists all scenes and keeps only those whose appdata has a version and a data string that
     * passes the test below. Each kept scene is fetched on its own to read its lightstates. Each
     * scene becomes a scene object with the single capability "set" and a map from lamp id to that
     * lamp's settings.
     */
    private void getHueScenes() {
        try {
            String scenesUrl = String.format("http://%s/api/%s/scenes", ip, token);
            String response = Utils.sendGet(scenesUrl);
            JSONObject jObjectScenes = new JSONObject(response);
            // scenes is reset once the listing has parsed, so a later failure leaves a partial
            // list.
            scenes = new ArrayList<AbstractScene>();
            Logger.debug("Hue Gateway", "GetAllScenes", "All Scenes : " + jObjectScenes.toString());
            Iterator<?> sceneKeys = jObjectScenes.keys();
            if (sceneKeys != null) {
                while (sceneKeys.hasNext()) {
                    //get Brownie version
                    String sceneKey = (String) sceneKeys.next();
                    String sceneJson = jObjectScenes.getString(sceneKey);
                    // A scene without appdata or without a version is skipped.
                    JSONObject jsonObject = new JSONObject(sceneJson);
                    //check if appdata exists
                    if (jsonObject.optJSONObject("appdata") != null && jsonObject.getJSONObject("appdata").length() > 0 && jsonObject.getJSONObject("appdata").optString("version", null) != null) {
                        //If _r00 exists, it is NOT brownie but Hue App
                        String appData = jsonObject.getJSONObject("appdata").getString("data");
                        // Empty data is skipped along with data carrying the marker. A version
                        // without a data key makes getString throw, which ends the whole scan in
                        // the outer catch.
                        if (TextUtils.isEmpty(appData) || appData.contains("_r00")) {
                            //Not brownie
                        } else {
                            //Brownie
                            String sceneUrl = String.format("http://%s/api/%s/scenes/%s", ip, token, sceneKey);
                            // One extra GET is made for each scene that is kept.
                            String sceneResponse = Utils.sendGet(sceneUrl);
                            JSONObject jObjectIngredients = new JSONObject(sceneResponse);
                            Logger.debug("Hue Gateway", "BrownieScenes", "Brownie Scenes : " + jObjectIngredients.toString());
                            HashMap<String, Object> props = new HashMap<String, Object>(1);
                            props.put("set", 1);
                            HashMap<String, Object> devProps = new HashMap<String, Object>();
                            // A reply without lightstates throws, and the outer catch then stops
                            // every remaining scene.
                            JSONObject lightstates = new JSONObject(jObjectIngredients.getString("lightstates"));
                            //Storing scene name
                            String storedAs = jObjectIngredients.getString("name");
                            // With no light states, devProps stays empty and the scene is dropped
                            // further down.
                            if (lightstates.length() > 0) {
                                Iterator<?> lightStateKeys = lightstates.keys();
                                while (lightStateKeys.hasNext()) {
                                    String lightKey = (String) lightStateKeys.next();
                                    // Only a JSONException is caught per light, so one malformed
                                    // state is skipped. A NumberFormatException from parseInt
                                    // escapes and ends the whole scan.
                                    try {
                                        HashMap<String, Object> lightProps = new HashMap<String, Object>();
                                        // Uses the same id form as getLights, so each entry points
                                        // at a listed lamp.
                                        String devId = String.format("%s%s", "hue", lightKey);
                                        String lightState = lightstates.getString(lightKey);
                                        JSONObject lightStateInfo = new JSONObject(lightState);
                                        Iterator keys1 = lightStateInfo.keys();
                                        while (keys1.hasNext()) {
                                            String state = (String) keys1.next();
                                            // Uses the string form of each value. For example,
                                            // {"on":true,"bri":254,"xy":[0.3,0.4]} yields on 1, bt
                                            // 254, x 0.3 and y 0.4, and keys other than on, bri,
                                            // ct and xy are ignored.
                                            if (state.equalsIgnoreCase("on")) {
                                                if (lightStateInfo.getString(state).equalsIgnoreCase("true"))
                                                    lightProps.put("on", 1);
                                                else
                                                    lightProps.put("on", 0);
                                            } else if (state.equalsIgnoreCase("bri")) {
                                                lightProps.put("bt", Integer.parseInt(lightStateInfo.getString(state)));
                                            } else if (state.equalsIgnoreCase("ct")) {
                                                lightProps.put("ct", Integer.parseInt(lightStateInfo.getString(state)));
                                            } else if (state.equalsIgnoreCase("xy")) {
                                                ArrayList<Double> xyArr = new ArrayList<Double>();
                                                // Only the first two elements are used, as x and y,
                                                // and any further ones are ignored.
                                                JSONArray colorArray = (JSONArray) lightStateInfo.get(state);
                                                if (colorArray != null) {
                                                    for (int i = 0; i < colorArray.length(); i++) {
                                                        xyArr.add(Double.parseDouble(colorArray.get(i).toString()));
                                                    }
                                                }
                                                lightProps.put("x", xyArr.get(0));
                                                lightProps.put("y", xyArr.get(1));
                                            }
                                        }
                                        // A light with none of the four known keys is logged and
                                        // left out.
                                        if (!lightProps.isEmpty()) {
                                            devProps.put(devId, lightProps);
                                        } else {
                                            Logger.error("Hue parsing error", "HueGateWay", "getHueScenes()", "lightStateArray " +
                                                    lightstates.toString(), new RuntimeException("def construction failure"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The scene object is always built but is added only if at least one
                            // light produced settings.
                            AbstractScene scene = new HueScene();
                            if (devProps.size() > 0) {
                                // Scene ids are the raw bridge key with no prefix, unlike lamp
                                // ids.
                                scene.setId(String.format("%s", sceneKey));
                                scene.setType("scene");
                                scene.setDevType("lamp");
                                scene.setName(storedAs);//name
                                scene.setCapabilities(props);
                                scene.setSupportedDevices(devProps);
                                scenes.add(scene);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Scenes added before the failure stay in the list.
            e.printStackTrace();
            Logger.debug("HueGateWay", "GetHue Scenes", "GetSceneConfig Exception : " + convertPrintTraceToString(e));
        }
    }

    @Override
    public void setCapabilities(DiscoveryResponse discoveryResponse) {
        // Always throws. Lamp capabilities are set in getLights instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // Restores state from the keys urlBase, token, serviceType and usn. The host of urlBase
        // ("http://ip/") is used in every URL. A null or empty map changes nothing, and
        // pairingRequired is left as it is.
        if (data != null && data.size() > 0) {
            String urlBase = (String) data.get("urlBase");
            this.ip = urlBase == null ? null : urlBase.replaceAll("^http://|/$", "");
            this.token = (String) data.get("token");
            this.serviceType = (String) data.get("serviceType");
            this.udn = (String) data.get("usn");
        }
    }

    /**
     * Returns 1 once paired, 0 while pairing is still required.
     */
    public int getIncompleteList() {
        if (pairingRequired) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Copy HUEs token to this gateway.
     *
     * @param token token to use for this bridge
     */
    public void copyToken(String token) {
        // Clears pairingRequired without checking the token. A null token would make the next
        // enumerate set it again and return null.
        this.token = token;
        pairingRequired = false;
    }

    /**
     * Convert exception stack trace to string
     *
     * @param e Exception to be printed.
     * @return String representing the print trace
     */
    private String convertPrintTraceToString(Exception e) {
        // The full trace, as printStackTrace prints it and including any causes, becomes one
        // string for the debug log.
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
}
