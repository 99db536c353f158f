/*
 * Adds a cover instruction for a shade to the kitchen switch's single press through the cloud,
 * opens the recipe editor, and drives the volume and shade-level drags with raw MotionEvents. Each
 * drag screen opens by tapping the matching instruction's name and is then found in the
 * FullScreenDDC fragment. The volume indicator must centre on the finger and stay put when a drag
 * starts vertically. The shade label must hide while dragging and show the snapped level after
 * lifting, and that level is then saved.
 */
package com.jalnovia.brownie.ui.recipe;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIButton;

import org.junit.Test;

import logi.InstructionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * J13's drags in the recipe editor, as a finger gives them to the gesture detectors: the media
 * volume (GatewaySceneFragment, horizontal, strict: a vertical start cancels the drag) and the
 * shade level (ShadeLevelFragment, vertical, not strict: snaps to 5% steps when the finger lifts).
 */
public class RecipeGesturesTest extends SignedInBase {

    private static final String KITCHEN = "C0:00:00:00:00:02";

    /**
     * Sends one MotionEvent, with equal down and event times, straight to the view, then idles so
     * handlers run before the next assertion.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Host.idle();
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Depth-first search from view for the first InstructionView whose instruction type matches,
     * or null when none does.
     */
    private static InstructionView instruction(View view, String type) {
        if (view instanceof InstructionView && ((InstructionView) view).getInstruction() != null
                && type.equals(((InstructionView) view).getInstruction().getType())) {
            return (InstructionView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            InstructionView found = instruction(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The 1000 ms pass lets the fragment open before its gesture view is looked up.
     */
    private static View open(ManageRecipeActivity editor, String type, int gestureId) {
        instruction(editor.getWindow().getDecorView(), type).findViewById(R.id.instruction_view_name).performClick();
        Host.pass(1000);
        return editor.getSupportFragmentManager().findFragmentByTag("FullScreenDDC").getView().findViewById(gestureId);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void volumeAndShadeFollowTheFinger() {
        signIn();
        report("cfg/app/gateways/caseta-001", map("plugin", "caseta", "name", "Caseta", "model", "Smart Bridge", "loc", "cloud",
                "ingredients", map("shade-1", map("type", "cover", "name", "Blind", "hidden", 0, "caps", map("on", 1, "pos", 1)))));
        List<Object> ins = new ArrayList<>((List<Object>) tree("cfg/app/buttons/" + KITCHEN + "/recipes/sp/ins"));
        ins.add(map("op", "set", "type", "cover", "name", "Blind", "grp", map("caseta-001", map("shade-1", 1)),
                "st", map("on", 1, "pos", 127)));
        report("cfg/app/buttons/" + KITCHEN + "/recipes/sp/ins", ins);
        // Waits until UIAdapter's kitchen button holds two instructions: the one copied from the
        // tree plus the added blind.
        Host.idleUntil("the blind in the recipe", () -> {
            UIButton kitchen = UIAdapter.getInstance().getUiButton(KITCHEN);
            return kitchen != null && kitchen.getRecipe("sp").getIns().size() == 2;
        });
        ManageRecipeActivity editor = Host.launch(ManageRecipeActivity.class, ManageRecipeActivity.getStartIntent(Host.app(), 1, KITCHEN));

        View volume = open(editor, "media", R.id.gateway_scene_view_gesture);
        View indicator = volume.findViewById(R.id.gateway_scene_view_volume_indicator);
        // The assertions compare the indicator's left edge, so half its width is subtracted: a
        // touch at 100 puts it at 100 - offset.
        float offset = indicator.getWidth() / 2f;
        touch(volume, MotionEvent.ACTION_DOWN, 100, 10);
        assertEquals(100 - offset, indicator.getX(), 1);
        touch(volume, MotionEvent.ACTION_MOVE, 200, 12);
        assertEquals(200 - offset, indicator.getX(), 1);
        touch(volume, MotionEvent.ACTION_UP, 240, 12);
        assertEquals(240 - offset, indicator.getX(), 1);
        // This drag first moves vertically, from y 10 to 200, so the strict horizontal detector
        // cancels it and the indicator keeps the down position, 60.
        touch(volume, MotionEvent.ACTION_DOWN, 60, 10);
        touch(volume, MotionEvent.ACTION_MOVE, 64, 200);
        touch(volume, MotionEvent.ACTION_MOVE, 250, 200);
        touch(volume, MotionEvent.ACTION_UP, 250, 200);
        assertEquals(60 - offset, indicator.getX(), 1);
        editor.onBackPressed();
        Host.pass(1000);

        View shade = open(editor, "cover", R.id.shade_level_gesture);
        TextView label = shade.findViewById(R.id.shade_level_text);
        int height = shade.getHeight();
        assertEquals("Open 50%", label.getText().toString());
        // The label hides on touch down, yet its text still follows the moves: 0.98 of the height
        // reads 60% and 0.275 reads 72%.
        touch(shade, MotionEvent.ACTION_DOWN, 50, height * 0.395f);
        assertEquals(View.INVISIBLE, label.getVisibility());
        touch(shade, MotionEvent.ACTION_MOVE, 400, height * 0.98f);
        assertEquals("Open 60%", label.getText().toString());
        touch(shade, MotionEvent.ACTION_MOVE, 400, height * 0.275f);
        assertEquals("Open 72%", label.getText().toString());
        touch(shade, MotionEvent.ACTION_UP, 400, height * 0.275f);
        Host.pass(1000);
        assertEquals(View.VISIBLE, label.getVisibility());
        // 72% snaps to the 5% step 70% once the finger lifts.
        assertEquals("Open 70%", label.getText().toString());
        editor.findViewById(R.id.right_resource).performClick();
        // Polls until the second instruction's pos, the blind, reads 178 in the cloud.
        Host.idleUntil("the level saved in the cloud", () -> ((Number) ((Map<String, Object>) ((List<Map<String, Object>>)
                tree("cfg/app/buttons/" + KITCHEN + "/recipes/sp/ins")).get(1).get("st")).get("pos")).intValue() == 178);
    }
}
