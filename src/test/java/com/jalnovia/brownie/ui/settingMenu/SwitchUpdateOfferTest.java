package com.jalnovia.brownie.ui.settingMenu;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;

import org.junit.Test;

/**
 * J23's offer rule: a switch is offered the bridges' switch firmware only when that is newer than
 * its own, compared part by part as numbers (Utils.compareVersions is -1 when the first is newer).
 */
public class SwitchUpdateOfferTest extends SignedInBase {

    @Test
    public void updateIsOfferedOnlyToAnOlderSwitch() {
        signIn();
        report("cfg/app/bridges/b0:00:00:00:00:01/btnFw/401", "1.10.0");
        report("cfg/app/buttons/C0:00:00:00:00:01/status/fw", "1.10.0");
        Host.idleUntil("the firmware versions", () ->
                "1.10.0".equals(ApplicationManager.getInstance().getConfigManager().getAllBridge().get(0).getFW("401"))
                && "1.10.0".equals(UIAdapter.getInstance().getUiButton("C0:00:00:00:00:01").getStatus().getFw()));

        ListView switches = Host.launch(SwitchUpdateActivity.class).findViewById(R.id.switch_list);
        StringBuilder offers = new StringBuilder();
        for (int i = 0; i < switches.getChildCount(); i++) {
            View row = switches.getChildAt(i);
            offers.append(((TextView) row.findViewById(R.id.switch_name)).getText())
                    .append(row.findViewById(R.id.update_fw_view).isActivated() ? ": offered; " : ": none; ");
        }
        assertEquals("Kitchen Switch: offered; Living Room Switch: none; ", offers.toString());
    }
}
