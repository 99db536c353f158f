/*
 * Turns the cloud's discovered-gateway response into a filtered list stored in DiscoveryManager,
 * and answers two plugin checks. The first asks whether a stored gateway in AppDataModerator
 * already uses a plugin. The second asks whether a plugin is one of two names allowed more than
 * once. Managers are fetched from their singletons inside each method, not kept from construction.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.DiscoveredGateWay;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.discovery.DiscoveryManager;
import com.jalnovia.brownie.ui.UIAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DiscoveryHelperClass {

    private DiscoveryManager discoveryManager;
    private ApplicationManager applicationManager;
    private ArrayList<String> gatewaySupportMultiple;
    private AppDataModerator adm;

    protected void saveDiscoveryCloudGateWay(Response response) {
        applicationManager = ApplicationManager.getInstance();
        discoveryManager = applicationManager.getDiscoveryManager();
        // Replaces the manager's supported gateway list with the filtered parse result.
        discoveryManager.setSupportedGateWay(parseDiscoverGateway(response.getResponseBody()));
    }

    // Parses the "gateways" array and drops gateways whose plugin is ignored.
    protected List<DiscoveredGateWay> parseDiscoverGateway(String json) {

        // serializeNulls affects only Gson output, so parsing below behaves as with a default
        // Gson.
        Gson gson = new GsonBuilder().serializeNulls().create();
        Type type = new TypeToken<List<DiscoveredGateWay>>() {
        }.getType();

        // The body must be a JSON object holding a "gateways" array; for two entries with plugins
        // A and B where B is ignored, the returned list holds only A.
        JsonElement jelement = gson.fromJson(json, JsonElement.class);
        JsonObject jobject = jelement.getAsJsonObject();
        JsonElement jarray = jobject.get("gateways");
        List<DiscoveredGateWay> gatewayList = gson.fromJson(jarray, type);

        Iterator<DiscoveredGateWay> iterator = gatewayList.iterator();
        // Removal goes through the iterator, since removing from the list while iterating it would
        // throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            DiscoveredGateWay discoveredGateWay = iterator.next();
            if(UIAdapter.getInstance().isIgnorePlugin(discoveredGateWay.getPlugin())) {
                iterator.remove();
            }
        }
        return gatewayList;
    }

    public boolean isGatewayAlreadyAdded(String plugin) {
        adm = AppDataModerator.getInstance();
        boolean isGatewayAlreadyAdded = false;
        // A null map means nothing is stored and the result is false; the loop keeps running after
        // a match, and the comparison ignores case.
        if (adm.getGateways() != null) {
            for (Map.Entry<String, Gateway> entry : adm.getGateways()
                    .entrySet()) {
                String plugin1 = entry.getValue().getPlugin();
                if (plugin1.equalsIgnoreCase(plugin)) {
                    isGatewayAlreadyAdded = true;
                }
            }
        }
        return isGatewayAlreadyAdded;

    }

    /**
     * The list is rebuilt on every call, and the contains check is case-sensitive, unlike
     * isGatewayAlreadyAdded.
     */
    public boolean isGatewaySupportMultiple(String plugin) {
        gatewaySupportMultiple = new ArrayList<>();
        gatewaySupportMultiple.add("harmony");
        gatewaySupportMultiple.add("circle");
        return gatewaySupportMultiple.contains(plugin);
    }
}
