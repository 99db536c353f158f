/*
 * Opens the control tab and presses the Living Room Switch tile three ways, dp, lp and sp in turn.
 * After each press it waits for UIAdapter's last event to carry that press type, then checks that
 * the event names the switch and the bridge it came through. tile finds a tile by its label among
 * the grid's laid-out children and is package-visible.
 */
package com.jalnovia.brownie.ui.dashboard.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.data.model.EventInfo;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;

import org.junit.Test;

/** J9: a switch pressed on the phone runs its recipe through the cloud, and the event comes back. */
public class DashBoardControlFragmentTest extends SignedInBase {

    @Test
    public void eachPressRunsItsRecipeOnTheBridge() {
        DashBoardActivity dashboard = Host.signIn();
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Idling lets the second page's fragment lay out its grid before the tile lookup.
        Host.idle();
        View tile = tile(dashboard.findViewById(R.id.my_recycler_view), "Living Room Switch");
        // Each wait matches its own press type, and the three types differ, so an event from an
        // earlier press cannot end a later wait.
        for (String press : new String[] {"dp", "lp", "sp"}) {
            Host.press(tile, press);
            Host.idleUntil("lastEvent " + press, () -> {
                EventInfo event = UIAdapter.getInstance().getLastEvent();
                return event != null && press.equals(event.getEv());
            });
            // btn carries the switch's address and src the bridge's address, in the same form as
            // the config keys.
            assertEquals("C0:00:00:00:00:01", UIAdapter.getInstance().getLastEvent().getBtn());
            assertEquals("b0:00:00:00:00:01", UIAdapter.getInstance().getLastEvent().getSrc());
        }
    }

    static View tile(RecyclerView grid, String name) {
        // Only attached children are scanned, so a tile scrolled out of view is not found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.pop_control_name);
            // contentEquals compares the label text without toString; children without a name view
            // give null and are skipped.
            if (label != null && name.contentEquals(label.getText())) {
                return grid.getChildAt(i);
            }
        }
        // Thrown rather than returning null, so a missing tile fails at the lookup and not at the
        // press.
        throw new AssertionError("no tile " + name);
    }
}
