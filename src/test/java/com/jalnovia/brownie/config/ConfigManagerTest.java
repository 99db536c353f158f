package com.jalnovia.brownie.config;

import static org.junit.Assert.assertEquals;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.SignedInBase;
import com.jalnovia.brownie.common.AppConfigData;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIButton;

import org.junit.Test;

/**
 * J41: ConfigManager's listener on cfg/app brings the account's config, and each later change,
 * into the UI model and the app_config row of the local database.
 */
public class ConfigManagerTest extends SignedInBase {

    private static UIButton button(String name) {
        for (UIButton button : UIAdapter.getInstance().getUiButtons()) {
            if (button.getName().equals(name)) {
                return button;
            }
        }
        return null;
    }

    /** The app_config row, once the write that the app posts 100 ms after a change has run. */
    private static String stored() {
        Host.pass(100);
        AppConfigData row = ApplicationManager.getInstance().getAppDBHelper().findConfig("appconfig");
        return row == null ? "" : row.get_json_config_value();
    }

    @Test
    public void configAndItsChangesReachTheUiModelAndTheDatabase() {
        signIn();
        Host.idleUntil("the stored config", () -> stored().contains("Kitchen Switch"));

        String id = button("Kitchen Switch").getButtonId();
        report("cfg/app/buttons/" + id + "/name", "Pantry Switch");
        Host.idleUntil("the change in the UI model", () -> button("Pantry Switch") != null);
        assertEquals(id, button("Pantry Switch").getButtonId());
        Host.idleUntil("the change in app_config", () -> stored().contains("Pantry Switch"));
    }
}
