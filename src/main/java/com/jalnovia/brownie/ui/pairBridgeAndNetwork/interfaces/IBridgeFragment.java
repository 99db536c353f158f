package com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces;

/**
 * Fragments in the pair-bridge flow implement this to receive event and status codes.
 */
public interface IBridgeFragment {
    /**
     * Method to receive events
     */
    void onEventReceived(short event, short eventStatus, Exception e);
}
