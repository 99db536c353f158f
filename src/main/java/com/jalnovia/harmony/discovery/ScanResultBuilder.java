/*
 * Collects discovery responses into one ScanResult per plugin, so that repeated answers from a
 * device arrive in a single result. addResult first asks hasAlreadyScanned whether a gateway of
 * that plugin already reports the response's IP as available, and drops the response if so. Sonos,
 * LIFX, Wemo and Harmony each share one gateway that later responses update. Hue and other plugins
 * get a new gateway per response, and its enumeration is submitted at once. setExecutorService
 * must be called before responses arrive.
 */
package com.jalnovia.harmony.discovery;

import com.jalnovia.harmony.discovery.factory.GatewayFactory;
import com.jalnovia.harmony.discovery.model.AbstractGateway;
import com.jalnovia.harmony.discovery.model.DiscoveryResponse;
import com.jalnovia.harmony.discovery.model.HueGateway;
import com.jalnovia.harmony.discovery.model.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Scan result builder is where we build scan results
 * There scan result is built in a way where, if a device responds
 * multiple times we are collecting them all and sending scan result
 * in one callback as opposed to sending individual callbacks
 */

public class ScanResultBuilder {

    /**
     * Shared per-plugin gateways: the first response creates one, and later responses only replace
     * its discovery response.
     */
    private AbstractGateway sonosGateway;
    private AbstractGateway lifxGateway;
    private AbstractGateway belkinWemoGateway;
    private AbstractGateway harmonyHubGateway;
    /**
     * Created lazily by hasAlreadyScanned, so it stays null until addResult runs.
     */
    private ArrayList<ScanResult> scanResults;
    /**
     * Enumeration futures from both addResult and getAbstractGatewayFutures, accumulated in one
     * list that is never cleared.
     */
    private ArrayList<Future<AbstractGateway>> abstractGatewayFutures;
    /**
     * Previously paired gateways; a Hue response that matches one takes its token and removes it
     * from this list.
     */
    private ArrayList<AbstractGateway> pairedGateways;
    private ExecutorService executorService;

    /**
     * Submits enumeration only for the Sonos, LIFX and Wemo gateways that exist; each call submits
     * again and appends to the same list.
     */
    public ArrayList<Future<AbstractGateway>>  getAbstractGatewayFutures()
    {
        if(sonosGateway != null) {
            abstractGatewayFutures.add(executorService.submit(sonosGateway.enumerate()));
        }
        if(lifxGateway != null) {
            abstractGatewayFutures.add(executorService.submit(lifxGateway.enumerate()));
        }
        if(belkinWemoGateway != null) {
            abstractGatewayFutures.add(executorService.submit(belkinWemoGateway.enumerate()));
        }

        return  abstractGatewayFutures;
    }
    public ScanResultBuilder()
    {
        abstractGatewayFutures = new ArrayList<>();
    }
    public void setPairedGateways(ArrayList<AbstractGateway> pairedGateways) {
        this.pairedGateways = pairedGateways;
    }
    /**
     * Synchronized, so responses from several scanning threads update the shared gateways and
     * scanResults one at a time.
     */
    public synchronized void addResult(String plugin, DiscoveryResponse discoveryResponse) {
        Logger.debug("DeviceScanner","addResult()", "plugin : "+ plugin);
        // This check must come first: it also creates scanResults, which addScanResult
        // dereferences.
        if (!hasAlreadyScanned(plugin, discoveryResponse)) {
        if("sonos".equals(plugin)) {
            AbstractGateway gateway = sonosGateway;
            // Only the first Sonos response creates and registers the gateway and hands it the
            // executor; a later one just updates its response.
            if (gateway == null) {
                gateway = GatewayFactory.getInstance().getGateway(plugin);
                sonosGateway = gateway;
                addScanResult(plugin, gateway);
                sonosGateway.setExecutorService(executorService);
            }
            gateway.setDiscoveryResponse(discoveryResponse);
        }
            else if("lifx".equals(plugin))
        {
            AbstractGateway gateway = lifxGateway;
            if (gateway == null) {
                gateway = GatewayFactory.getInstance().getGateway(plugin);
                lifxGateway = gateway;
                addScanResult(plugin, gateway);
            }
            gateway.setDiscoveryResponse(discoveryResponse);
        }
        else if("hue".equals(plugin))
        {
            // Hue gets a fresh gateway per response, so each bridge becomes its own entry in the
            // Hue scan result.
            AbstractGateway gateway = GatewayFactory.getInstance().getGateway(plugin);
            gateway.setDiscoveryResponse(discoveryResponse);
            Logger.debug("DeviceScanner","addResult()", "response : "+ discoveryResponse.getProperties().toString());
            // Matching uses the gateways' equals; the token is copied from the paired instance and
            // that entry is removed, so it is matched only once.
            if(pairedGateways != null && pairedGateways.contains(gateway))
            {
                int index = pairedGateways.indexOf(gateway);

                if(index >= 0) {
                    Logger.debug("DeviceScanner","addResult()", "index :"+ index);
                    HueGateway pairedHueGateway = (HueGateway) pairedGateways.get(index);
                    ((HueGateway)gateway).copyToken(pairedHueGateway.getToken());
                    pairedGateways.remove(index);//remove the already paired.
                }
            }
            addScanResult(plugin, gateway);
            // Enumeration starts right away here, unlike for the shared gateways, and is skipped
            // when the gateway returns no callable.
            Callable<AbstractGateway> callable = gateway.enumerate();
            if(callable!=null) {
                abstractGatewayFutures.add(executorService.submit(callable));
            }
        }
        else if("wemo".equals(plugin)) {
            AbstractGateway gateway = belkinWemoGateway;
            if (gateway == null) {
                gateway = GatewayFactory.getInstance().getGateway(plugin);
                belkinWemoGateway = gateway;
                addScanResult(plugin, gateway);
                belkinWemoGateway.setExecutorService(executorService);
            }
            gateway.setDiscoveryResponse(discoveryResponse);

        }
        else if("harmony".equals(plugin)) {
                AbstractGateway gateway = harmonyHubGateway;
                if (gateway == null) {
                    gateway = GatewayFactory.getInstance().getGateway(plugin);
                    harmonyHubGateway = gateway;
                    addScanResult(plugin, gateway);
                    }
                gateway.setDiscoveryResponse(discoveryResponse);
        }
        else {
            // Any other plugin also gets a new gateway per response, with its enumeration
            // submitted unconditionally.
            AbstractGateway gateway = GatewayFactory.getInstance().getGateway(plugin);
            addScanResult(plugin, gateway);
            gateway.setDiscoveryResponse(discoveryResponse);
            abstractGatewayFutures.add(executorService.submit(gateway.enumerate()));
        }
        }
    }

    private void addScanResult(String plugin, AbstractGateway gateway) {
        ScanResult scanResult = new ScanResult();
        scanResult.setPluginName(plugin);
        Logger.debug("ScanResultBuilder","addScanResult", "scanResults" +
                Arrays.toString(scanResults.toArray()));
        // The probe carries only the plugin name; when ScanResult equality finds an existing entry
        // the gateway is appended there, otherwise the probe becomes the new entry.
        if(scanResults.contains(scanResult))
        {
            int index = scanResults.indexOf(scanResult);
            if(index > -1) {
                ScanResult scanResultDevices = scanResults.get(index);
                scanResultDevices.addGateway(gateway);
            }
        }
        else
        {
            scanResult.addGateway(gateway);
            scanResults.add(scanResult);
        }
    }

    /**
     * The plugin argument is not consulted: the response is set as capabilities on the first
     * gateway of each lifx entry.
     */
    public synchronized void addCapabilities(String plugin, DiscoveryResponse discoveryResponse)
    {
        if(null != scanResults && scanResults.size() != 0) {

            for (ScanResult scanResult : scanResults) {
                if ("lifx".equals(scanResult.getPluginName())) {
                    ArrayList<AbstractGateway> gateways = scanResult.getGateways();
                    if(gateways != null)
                    {
                        AbstractGateway gateway = gateways.get(0);
                        gateway.setCapabilities(discoveryResponse);
                    }

                }
            }

        }

    }
    private synchronized boolean hasAlreadyScanned(String plugin, DiscoveryResponse discoveryResponse) {
        if(scanResults == null )
        {
            scanResults = new ArrayList<>();
            return false;
        }
        // Example: a second Wemo response from an IP that the Wemo gateway already reports
        // available returns true, so addResult ignores it.
        for (ScanResult scanResult : scanResults) {
            if(scanResult.getPluginName().equals(plugin)) {
                ArrayList<AbstractGateway> gateways = scanResult.getGateways();
                for (AbstractGateway gateway : gateways) {
                    if(gateway != null)
                    {
                        if (gateway.isAvailable(discoveryResponse.getIp())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Must be set before addResult or getAbstractGatewayFutures, which submit work to it.
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Clears the shared Sonos, LIFX and Wemo gateways before returning, so later responses create
     * new ones; Harmony's gateway and the collected results are kept.
     */
    public ArrayList<ScanResult> getScanResults() {
        clearGateways();
        return scanResults;
    }
    private void clearGateways()
    {
        sonosGateway = null;
        lifxGateway = null;
        belkinWemoGateway = null;
    }

}
