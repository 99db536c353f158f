package com.jalnovia.brownie.ui.discoveryDevice;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.brownie.Host;
import com.jalnovia.standin.cloud.CloudServer;
import com.jalnovia.standin.lan.Lan;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The host's side for the LAN jobs: the cloud, sign-in and LAN stand-ins up, the NSD daemon's
 * part of Lightify's announcement, waits as long as a LAN scan takes (20 probe rounds and 5 s),
 * the account's tree, and list rows drawn or not.
 */
public final class LanHost {

    private LanHost() {
    }

    public static void up() {
        Host.up();
        try {
            Lan.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void signIn() {
        Host.signIn();
    }

    /** The activity on top starts the intent, as the app's screens do, and the host opens it. */
    public static <T extends Activity> T open(Class<T> type, android.content.Intent intent) {
        Host.top().startActivity(intent);
        return Host.await(type);
    }

    /** Like Host.idleUntil (settling the activities), for up to the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                Host.idleUntil(what, () -> {
                    Host.settle();
                    return condition.getAsBoolean();
                });
                return;
            } catch (AssertionError notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
        }
    }

    /** The Lightify gateway announces itself over mDNS and resolves to ip:port. */
    public static void announceLightify(String serviceName, String ip, int port) {
        ShadowNsdManager nsd = Shadow.extract(Host.app().getSystemService(NsdManager.class));
        await("NSD discovery", 60, () -> !nsd.getDiscoveryListeners("_http._tcp.").isEmpty());
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(serviceName);
        found.setServiceType("_http._tcp.");
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_http._tcp.")) {
            listener.onServiceFound(found);
        }
        await("NSD resolve", 20, () -> !nsd.getResolveListeners(found).isEmpty());
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(serviceName);
        resolved.setServiceType("_http._tcp.");
        try {
            resolved.setHost(InetAddress.getByName(ip));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        resolved.setPort(port);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
    }

    /** The account's tree at a path like "cfg/app/gateways", or null. */
    public static Object tree(String path) {
        Object node = CloudServer.accountTree(Host.EMAIL);
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** The plugins of the account's gateways, sorted. */
    public static List<String> plugins() {
        return ((Map<?, ?>) tree("cfg/app/gateways")).values().stream()
                .map(g -> (String) ((Map<?, ?>) g).get("plugin")).sorted().collect(Collectors.toList());
    }

    /** The text of every row of the activity's list, drawn or not: "a | b | ". */
    public static String rows(Activity activity) {
        ListView list = Host.find(activity.getWindow().getDecorView(), ListView.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(text(list.getAdapter().getView(i, null, list)));
        }
        return text.toString();
    }

    /** The text of every text view under the view: "a | b | ". */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Taps the list row whose whole text is the given text, as a finger on it does. */
    public static void click(Activity activity, String text) {
        AdapterView<?> list = Host.find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).equals(text + " | ")) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rows(activity));
    }
}
