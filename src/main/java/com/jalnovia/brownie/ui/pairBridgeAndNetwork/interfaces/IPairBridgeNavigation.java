package com.jalnovia.brownie.ui.pairBridgeAndNetwork.interfaces;

/**
 * Page switching and error display. showTimeoutError also receives non-timeout provision errors,
 * along with their event and status codes.
 */
public interface IPairBridgeNavigation {
    /**
     * page navigation interface method for bridge provision fragment
     */
    void showProvisionBridgePage();


    /**
     * Page navigation interface method for Add network fragment
     */
    void showAddNetworkPage();

    /**
     * show provision error
     */
    void showProvisionError(int errorCode);

    /**
     * show timeout error
     */
    void showTimeoutError(int event, int eventStatus);
}
