/*
 * Feeds five scenes to DDCHelper's grouping and flattens the result into one string per row: a
 * room header in brackets, or a scene name. The expected list shows the rooms sorted by name, each
 * followed by its scenes sorted without regard to case, with a scene that belongs to two rooms
 * listed under both.
 */
package com.jalnovia.brownie.ui.deepDeviceControl;

import static org.junit.Assert.assertEquals;

import com.jalnovia.brownie.ui.model.UIScene;
import com.jalnovia.brownie.ui.recipe.HunterDouglasScenesItems;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The Hunter Douglas scene list (J13): rooms in order, each with its scenes by name, any case. */
public class DDCHelperTest {

    @Test
    public void scenesListedUnderEachOfTheirRoomsByName() {
        List<UIScene> scenes = List.of(scene("open all", "Living", "Bedroom"), scene("Close", "Living"),
                scene("Night", "Bedroom"), scene("blackout", "Bedroom"), scene("dawn", "Living"));

        List<String> rows = new ArrayList<>();
        // The helper takes an iterator, not a list.
        for (HunterDouglasScenesItems item : DDCHelper.getUIScenesAndRoomNameWithAlphabetic(scenes.iterator())) {
            rows.add(item.getGroupName() != null ? "[" + item.getGroupName() + "]" : item.getUIScene().getName());
        }

        // "blackout" comes before "Night" only because case is ignored; a plain string order would
        // put the uppercase N first. "open all" appears once under each of its rooms.
        assertEquals(List.of("[Bedroom]", "blackout", "Night", "open all", "[Living]", "Close", "dawn", "open all"), rows);
    }

    private static UIScene scene(String name, String... rooms) {
        UIScene scene = new UIScene();
        scene.setName(name);
        HashMap<String, Object> datas = new HashMap<>();
        // Rooms are stored under keys room0, room1 and so on, in the order given.
        for (int i = 0; i < rooms.length; i++) {
            datas.put("room" + i, rooms[i]);
        }
        scene.setDatas(datas);
        return scene;
    }
}
