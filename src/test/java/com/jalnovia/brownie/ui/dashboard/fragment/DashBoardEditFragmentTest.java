/*
 * Runs three edits on the dashboard's edit list in one pass. A short press on a row opens that
 * switch's recipe screen. A drag from the living room row onto the kitchen row asks to copy
 * recipes, and after yes the kitchen's sp recipes in the config tree must change and event 6001
 * must arrive. A long-pressed swipe on the kitchen row asks to delete it. Row lookups read
 * laid-out children, so between steps the test waits until settled reports the list at rest.
 */
package com.jalnovia.brownie.ui.dashboard.fragment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.event.IEventObserver;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;
import com.jalnovia.brownie.ui.recipe.ManageRecipeActivity;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J10: the edit tab opens a switch's recipes, copies them to another switch by drag, deletes a switch. */
public class DashBoardEditFragmentTest extends SignedInBase {

    @Test
    public void openCopyByDragAndDelete() {
        DashBoardActivity dashboard = Host.signIn();
        RecyclerView list = dashboard.findViewById(R.id.dashboard_edit_recycler_view);

        // A short press on a row opens that switch's recipe screen, whose text shows the name in
        // capitals.
        Host.press(row(list, "Living Room Switch"), "sp");
        ManageRecipeActivity recipes = Host.await(ManageRecipeActivity.class);
        assertTrue(Host.text(recipes), Host.text(recipes).contains("LIVING ROOM SWITCH"));
        recipes.onBackPressed();
        Host.await(DashBoardActivity.class);
        // Coming back rebinds the list, and rows looked up before it settles can be stale.
        Host.idleUntil("the list settled", () -> settled(list));

        View living = row(list, "Living Room Switch");
        // A long press on the rearrange handle starts the drag; the started, drop and ended events
        // then follow in that order, each placed at the centre of a row.
        Host.press(living.findViewById(R.id.dashboard_rearrange), "lp");
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, living));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DROP, row(list, "Kitchen Switch")));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, living));
        // The observer is registered before yes is tapped, so an event sent straight after the
        // answer is not missed; it is removed once the wait is over.
        List<Short> events = new ArrayList<>();
        IEventObserver observer = (event, status, request, response, e) -> events.add(event);
        ApplicationManager.getInstance().getEventManager().addObserver(observer);
        answerYes("Copy the recipes of LIVING ROOM SWITCH to KITCHEN SWITCH?");
        // The wait ends only when the copied recipe shows in the tree, the event has arrived, the
        // dialog is closed and the list is at rest.
        Host.idleUntil("recipes copied", () -> String.valueOf(tree("cfg/app/buttons/C0:00:00:00:00:02/recipes/sp")).contains("Sofa Lamp")
                && String.valueOf(tree("cfg/app/buttons/C0:00:00:00:00:02/recipes/sp")).contains("off={on=0}")
                && events.contains((short) 6001) && !ShadowDialog.getLatestDialog().isShowing() && settled(list));
        ApplicationManager.getInstance().getEventManager().removeObserver(observer);

        // a finger held on the row until the long press, then slid left past half the row
        Host.swipe(row(list, "Kitchen Switch"), 0.6f, 0.05f, true);
        // The swipe must ask for confirmation before anything is deleted.
        answerYes("Delete KITCHEN SWITCH?");
        // The switch's subtree must be gone from the config and the list must hold only the
        // remaining row.
        Host.idleUntil("switch deleted", () -> tree("cfg/app/buttons/C0:00:00:00:00:02") == null
                && list.getAdapter().getItemCount() == 1);
    }

    /** Waits, as a person does, until the dialog shows the question with its buttons, then taps yes. */
    private static void answerYes(String question) {
        // The text and the right button are both checked, so the tap does not land on a dialog
        // that is still showing an earlier question or has no buttons yet.
        Host.idleUntil(question, () -> dialogText().contains(question)
                && ShadowDialog.getLatestDialog().findViewById(R.id.brownie_dialog_right_button).isShown());
        answerDialog(true);
    }

    /** Lets a frame pass; true once the list has laid out its data and stopped moving. */
    private static boolean settled(RecyclerView list) {
        // Lets 100 of Host.pass's time pass first, so repeated polls give the list time to move.
        Host.pass(100);
        // Pending layout, pending adapter updates and running animations all mean rows may still
        // change position.
        return !list.isLayoutRequested() && !list.hasPendingAdapterUpdates() && !list.isAnimating();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a name view give null and are skipped.
            TextView label = list.getChildAt(i).findViewById(R.id.pop_edit_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static DragEvent drag(int action, View over) {
        // The event is placed at the row's centre; for example, a row with left 0 and width 1080
        // gives x = 540.
        return DragEventBuilder.newBuilder().setAction(action)
                .setX(over.getLeft() + over.getWidth() / 2f).setY(over.getTop() + over.getHeight() / 2f).build();
    }

}
