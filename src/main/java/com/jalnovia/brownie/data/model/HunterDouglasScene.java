/*
 * Fills a cover scene from a discovered scene and adds a "room" entry to data when the scene's
 * first group id matches a room in a list supplied earlier through setRooms. Without that setRooms
 * call, copy writes no room. The constructor grants the single capability "set".
 */
package com.jalnovia.brownie.data.model;

import com.jalnovia.harmony.discovery.model.AbstractGroup;
import com.jalnovia.harmony.discovery.model.AbstractScene;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents an Hunter Douglas scene.
 */
public class HunterDouglasScene extends Scene {
    /**
     * Transient, so neither Gson nor Java serialization writes the room list.
     */
    private transient ArrayList<AbstractGroup> rooms;

    /**
     * Default constructor.
     */
    public HunterDouglasScene() {
        super();
        this.caps = new HashMap<>(1);
        this.caps.put("set", 1);
    }

    @Override
    public void copy(final String plugin, final AbstractScene scene) {
        this.devType = "cover";
        this.name = scene.getName();
        ArrayList<String> roomIds = scene.getGroupIds();
        if (roomIds != null) {
            int groupCount = roomIds.size();
            // Only the first group id is consulted; any further ids are ignored.
            if (groupCount > 0) { // Assume single room
                final String roomId = roomIds.get(0);
                if ((roomId != null) && (rooms != null)) {
                    // A probe whose only override is getId. indexOf relies on AbstractGroup's
                    // equals, so it finds a room only if that method matches groups by id.
                    AbstractGroup room = new AbstractGroup() {
                        @Override
                        public String getId() {
                            return roomId;
                        }
                    };
                    int index = rooms.indexOf(room);
                    // When no matching room is found, data is left as it was.
                    if (index > -1) {
                        room = rooms.get(index);
                        if (room != null) {
                            String roomName = room.getName();
                            if (roomName != null) {
                                this.data = new HashMap<>(1);
                                this.data.put("room", roomName);
                            }
                        }
                    }
                }
            }
        }
    }

    public ArrayList<AbstractGroup> getRooms() {
        return rooms;
    }

    public void setRooms(ArrayList<AbstractGroup> rooms) {
        this.rooms = rooms;
    }
}
