package com.jalnovia.harmony.discovery;

import com.jalnovia.harmony.discovery.listener.IDiscoveredDeviceListener;
import com.jalnovia.harmony.discovery.model.AbstractGateway;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Singleton that starts pairing on the given Bridges and stops all of them once one pairs.
 * <p>
 * PairingMonitor interacts with {@link IDiscoveredDeviceListener} and {@link AbstractGateway} for Pairing.
 */
public class PairingMonitor {
    private static PairingMonitor instance = null;
    private ArrayList<AbstractGateway> gateways;
    private ArrayList<Future<Void>> futures;
    private IDiscoveredDeviceListener discoveredDeviceListener;

    private PairingMonitor() {
    }
    /**
     * Created lazily. Synchronized so two threads cannot create separate instances.
     */
    static synchronized PairingMonitor getInstance() {
        if (instance == null) {
            instance = new PairingMonitor();
        }
        return instance;
    }

    public void setGateways(final ArrayList<AbstractGateway> gateways) {
        this.gateways = gateways;
    }

    public void setDiscoveredDeviceListener(IDiscoveredDeviceListener listener) {
        discoveredDeviceListener = listener;
    }
    /**
     * Method which initiates Pairing of Bridges.
     * Initiate pairing on all bridges in a thread pool.
     */
    public void startPairing() {
        // One thread per gateway plus one spare, so all pairing tasks can run at once. setGateways
        // must be called first, or this throws NullPointerException.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(gateways.size() + 1);
        futures = new ArrayList<Future<Void>>(gateways.size());
        // Runs before any task is submitted, so flags left from an earlier run cannot affect the
        // new one.
        resetPairingFlag();
        for (AbstractGateway gateway : gateways) {
            Future future = executor.submit(gateway.startPairing(this));
            futures.add(future);
        }
        // shutdown only refuses new tasks. Pairing tasks already submitted keep running.
        executor.shutdown();
    }

    /**
     * Clears any already set flags on any gateway.
     */
    private void resetPairingFlag() {
        for (AbstractGateway gateway : gateways) {
            gateway.updatePairStopped();
        }
    }
    /**
     * Pairing which is started on multiple bridges has to be Cancelled.
     */
    public synchronized void stopPairing() {
        // Does nothing when no gateways were ever set.
        if (gateways != null) {
            cancelPairing();
        }
    }
    /**
     * All created threads are being stopped.
     * This might happen if pairing is stopped or pairing was successful.
     */
    private void cancelPairing() {
        for (AbstractGateway gateway : gateways) {
            gateway.stopPairing();
        }
        if (futures != null) {
            for (Future<Void> future : futures) {
                // true also interrupts tasks that are already running, not just ones that have not
                // started.
                future.cancel(true);
            }
        }

    }
    /**
     * Callback when pairing was successful.
     *
     * @param pairedGateway Gateway that is paired successfully.
     */
    public synchronized void onPairingSuccessful(AbstractGateway pairedGateway) {
        // Stops pairing on every bridge, including the one that just paired, before enumeration.
        stopPairing();
        if (pairedGateway != null && pairedGateway.getToken() != null) {
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            // get blocks while this synchronized method holds the lock, so stopPairing calls from
            // other threads wait until enumeration ends.
            final Future future = executorService.submit(pairedGateway.enumerate());
            try {
                final AbstractGateway gateway = (AbstractGateway) future.get();
                if (discoveredDeviceListener != null) {
                    // Listener callbacks run on a new thread, so the listener never runs while
                    // this monitor is held.
                    new Thread() {
                        @Override
                        public void run() {
                            discoveredDeviceListener.onPairingSuccessful(gateway);
                        }
                    }.start();//enumerate device before notifying success.
                }
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed enumeration is reported as a pairing failure of this
                // gateway.
                e.printStackTrace();
                if (discoveredDeviceListener != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            discoveredDeviceListener.onPairingFailed(pairedGateway);
                        }
                    }.start();
                }
            }
            executorService.shutdown();
        } else {
            // A null gateway, or one without a token, is reported as a failed pairing.
            if (discoveredDeviceListener != null) {
                new Thread() {
                    @Override
                    public void run() {
                        discoveredDeviceListener.onPairingFailed(pairedGateway);
                    }
                }.start();
            }
        }
    }
}
