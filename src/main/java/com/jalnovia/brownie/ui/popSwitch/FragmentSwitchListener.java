package com.jalnovia.brownie.ui.popSwitch;

/**
 * Lets a fragment update its host's header. All three ints are Android resource ids, not literal
 * values.
 */
public interface FragmentSwitchListener {
    /**
     *  Receive title name and description resourse ids to update header.
     * @param titleId title string resource
     * @param descriptionStringResId description string resource
     * @param accervyIconResId  accessory icon resourse id
     * @param buttonVisibility button visibility
     */
    void updateHeader(int titleId, int descriptionStringResId, int accervyIconResId, final boolean buttonVisibility);
}
