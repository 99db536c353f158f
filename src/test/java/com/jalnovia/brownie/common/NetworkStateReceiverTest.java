/*
 * Fakes connectivity changes through Robolectric's ConnectivityManager shadow while
 * AppInfoActivity is open. It checks that a connected report starts nothing and that losing the
 * network starts NoInternetActivity. A second lost report must start no second copy. The network's
 * return must finish the offline screen and leave the first activity on top and not finishing.
 */
package com.jalnovia.brownie.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.ui.NoInternetActivity;
import com.jalnovia.brownie.ui.settingMenu.AppInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J5's receiver rule: Session's NetworkStateReceiver reports only changes of the active network,
 * so a lost network opens NoInternetActivity once and its return closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    /**
     * Sets the shadow's active network to a Wi-Fi entry in the matching connected or disconnected
     * state. It then broadcasts CONNECTIVITY_ACTION and idles, so the receiver has run and any
     * activity it starts is recorded before the caller checks.
     */
    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    @Test
    public void offlineScreenOpensOnceAndClosesWhenTheNetworkReturns() {
        Activity about = Host.launch(AppInfoActivity.class);
        network(true);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());

        network(false);
        assertSame(NoInternetActivity.class, Host.settle().getClass());
        Activity offline = Host.top();
        network(false);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());

        network(true);
        assertTrue(offline.isFinishing());
        assertSame(about, Host.settle());
        assertFalse(about.isFinishing());
    }
}
