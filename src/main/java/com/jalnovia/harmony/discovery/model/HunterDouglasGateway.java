/*
 * Models a gateway found by a NetBIOS scan that needs no pairing: startPairing and stopPairing
 * always throw, and getIncompleteList always returns 1. setDiscoveryResponse supplies the address.
 * The Callable from enumerate then makes three GETs in order, for user data, rooms and scenes,
 * decoding each Base64 name as UTF-8. These fill udn, name, groups and scenes, and finally a
 * single covering device is set. The Callable always returns this gateway, even when a step fails
 * partway, so fields filled before the failure stay and the rest keep their old values.
 */
package com.jalnovia.harmony.discovery.model;

import android.util.Base64;

import com.jalnovia.harmony.discovery.PairingMonitor;
import com.jalnovia.harmony.discovery.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class HunterDouglasGateway extends AbstractGateway {

    /**
     * The bytes are sent unchanged; scanMethod "netbios" in the constructor labels gateways found
     * this way.
     */
    public static final byte[] HD_NETBIOS_PACKET = {
            0x12, 0x34, 0x01, 0x10, 0x00, 0x01, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x20, 0x46, 0x41, 0x45, 0x45, 0x45,
            0x43, 0x46, 0x46, 0x43, 0x4e, 0x45, 0x49, 0x48, 0x46,
            0x47, 0x43, 0x44, 0x44, 0x43, 0x4f, 0x44, 0x41, 0x41,
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
            0x00, 0x00, 0x20, 0x00, 0x01
    };

    public HunterDouglasGateway() {
        super();
        this.plugin = "hdoug";
        this.prio = 2;
        this.scanMethod = "netbios";
    }

    @Override
    public Callable<Void> startPairing(PairingMonitor monitor) {
        // no op
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopPairing() {
        // no op
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePairStopped() {
        // no op
    }

    @Override
    public void setDiscoveryResponse(DiscoveryResponse discoveryResponse) {
        // Only the address is taken, and a null response is ignored.
        if (discoveryResponse != null) {
            this.ip = discoveryResponse.getIp();
        }
    }

    @Override
    public boolean isAvailable(String ip) {
        // An exact string match against the stored address, and false until setDiscoveryResponse
        // has supplied one.
        if (this.ip == null) {
            return false;
        } else {
            return this.ip.equals(ip);
        }
    }

    @Override
    public Callable<AbstractGateway> enumerate() {
        return new Callable<AbstractGateway>() {
            @Override
            public AbstractGateway call() throws Exception {
                // body is reused for all three replies in turn.
                String body = null;
                try {
                    //Get the GW details
                    body = Utils.sendGet(String.format("http://%s/api/userdata/", ip));
                    // A null user-data reply skips all three steps, including the device list, so
                    // devices keeps whatever it held before.
                    if (body != null) {
                        JSONObject responseObj = new JSONObject(body);
                        if (responseObj.has("userData")) {
                            JSONObject userData = responseObj.getJSONObject("userData");
                            if (userData != null) {
                                if (userData.has("serialNumber")) {
                                    udn = userData.getString("serialNumber");
                                }
                                if (userData.has("hubName")) {
                                    // Decodes with default flags, then reads the bytes as UTF-8,
                                    // so "S2l0Y2hlbg==" becomes "Kitchen". Invalid Base64 throws
                                    // IllegalArgumentException, which the catch below handles, and
                                    // that stops the remaining steps.
                                    byte[]  txtBytes = Base64.decode(userData.getString("hubName"), Base64.DEFAULT);
                                    name = new String(txtBytes, "UTF-8");
                                }
                            }
                        }
                        //Get the Rooms
                        body = Utils.sendGet(String.format("http://%s/api/rooms/", ip));
                        if (body != null) {
                            JSONObject roomsObj = new JSONObject(body);
                            if (roomsObj.has("roomData")) {
                                JSONArray roomsArray = roomsObj.getJSONArray("roomData");
                                if (roomsArray != null) {
                                    int roomCount = roomsArray.length();
                                    // groups is replaced only when there is at least one room, so
                                    // an empty array keeps the earlier groups.
                                    if (roomCount > 0) {
                                        groups = new ArrayList<AbstractGroup>(roomCount);
                                        for (int i = 0; i < roomCount; i++) {
                                            JSONObject room = roomsArray.getJSONObject(i);
                                            if (room != null) {
                                                // A room without an id or name is still added, with
                                                // those fields left as the group's defaults.
                                                AbstractGroup nextRoom = new HunterDouglasRoom();
                                                if (room.has("id")) {
                                                    nextRoom.setId(room.getString("id"));
                                                }
                                                if (room.has("name")) {
                                                    byte[]  txtBytes = Base64.decode(room.getString("name"), Base64.DEFAULT);
                                                    String roomName = new String(txtBytes, "UTF-8");
                                                    nextRoom.setName(roomName);
                                                }
                                                groups.add(nextRoom);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        //Get the Scenes
                        body = Utils.sendGet(String.format("http://%s/api/scenes/", ip));
                        if (body != null) {
                            JSONObject scenesObj = new JSONObject(body);
                            if (scenesObj.has("sceneData")) {
                                JSONArray scenesArray = scenesObj.getJSONArray("sceneData");
                                if (scenesArray != null) {
                                    int sceneCount = scenesArray.length();
                                    if (sceneCount > 0) {
                                        // As with rooms, an empty array leaves the earlier scenes
                                        // in place.
                                        scenes = new ArrayList<AbstractScene>(sceneCount);
                                        for (int i = 0; i < sceneCount; i++) {
                                            JSONObject scene = scenesArray.getJSONObject(i);
                                            if (scene != null) {
                                                AbstractScene nextScene = new HunterDouglasScene();
                                                if (scene.has("id")) {
                                                    // Scene ids get the "hdg" prefix, so an id of 12
                                                    // becomes "hdg12". Room ids are stored unprefixed,
                                                    // so the roomId placed in groupIds matches a room's
                                                    // id directly.
                                                    nextScene.setId("hdg" + scene.getString("id"));
                                                }
                                                if (scene.has("name")) {
                                                    byte[]  txtBytes = Base64.decode(scene.getString("name"), Base64.DEFAULT);
                                                    String sceneName = new String(txtBytes, "UTF-8");
                                                    nextScene.setName(sceneName);
                                                }
                                                if (scene.has("roomId")) {
                                                    // A scene names at most one room, kept as a
                                                    // one-element list.
                                                    ArrayList<String> sceneGroups = new ArrayList<String>(1);
                                                    String roomId = scene.getString("roomId");
                                                    sceneGroups.add(roomId);
                                                    nextScene.setGroupIds(sceneGroups);
                                                }
                                                scenes.add(nextScene);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        //Create the equivalent of an Ingredient
                        ArrayList<AbstractDevice> devices = new ArrayList<AbstractDevice>(1);
                        // Built whenever the user data reply was non-null, even if rooms or scenes
                        // were missing. It takes the gateway's name, which holds the decoded hub
                        // name when one was read.
                        AbstractDevice device = new HunterDouglasCovering();
                        device.setName(name);
                        devices.add(device);
                        setDevices(devices);
                    }
                } catch (Exception e) {
                    // Only the stack trace is printed; nothing is logged and nothing is rethrown.
                    e.printStackTrace();
                }

                return HunterDouglasGateway.this;
            }
        };
    }

    @Override
    public int getIncompleteList() {
        // Always 1, since this gateway has no pairing step.
        return 1;
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // no op
    }

    @Override
    public void setCapabilities(DiscoveryResponse discoveryResponse) {
        // Always throws. Capabilities are fixed in the covering's constructor.
        throw new UnsupportedOperationException();
    }
}
