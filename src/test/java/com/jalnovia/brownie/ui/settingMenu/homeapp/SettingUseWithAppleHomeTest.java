/*
 * Reports a HomeKit provisioning that names the seeded bridge, waits for UIAdapter to pick it up,
 * then opens the Apple Home screen with two switches. Tapping the first raises a dialog naming it,
 * and the test confirms it. It then confirms the eco_updated dialog as well and expects that
 * switch gone from a list of one.
 */
package com.jalnovia.brownie.ui.settingMenu.homeapp;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.ui.UIAdapter;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

/** J24: a switch handed to Apple Home through the cloud leaves the list of switches to convert. */
public class SettingUseWithAppleHomeTest extends SignedInBase {

    @Test
    public void switchMovesToAppleHome() {
        signIn();
        // The bridge reports its HomeKit provisioning.
        report("cfg/app/prov", Map.of("anon", 0L, "eco", Collections.singletonMap("hk", "b0:00:00:00:00:01")));
        Host.idleUntil("the provisioning in the app", () -> UIAdapter.getInstance().getProvision() != null);
        SettingUseWithAppleHome home = Host.launch(SettingUseWithAppleHome.class);
        RecyclerView list = home.findViewById(R.id.use_home_pop_list);
        Host.idleUntil("two switches", () -> list.getAdapter().getItemCount() == 2);
        // The first row's name is kept so the later checks don't depend on which switch the list
        // puts first.
        String first = list.getChildAt(0).<TextView>findViewById(R.id.pop_button_name).getText().toString();

        list.getChildAt(0).performClick();
        Host.idle();
        assertTrue(dialogText() + "/" + first, dialogText().contains(first));
        answerDialog(true);
        Host.idleUntil("the switch in Apple Home", () -> dialogText().contains(home.getString(R.string.eco_updated)));
        answerDialog(true);
        Host.idleUntil("one switch left", () -> list.getAdapter().getItemCount() == 1);
        assertTrue(Host.text(home), !Host.text(home).contains(first));
    }
}
