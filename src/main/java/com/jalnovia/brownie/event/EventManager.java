/*
 * Routes numbered application events to registered observers and to two fixed UI adapters, acting
 * as one process-wide hub. sendEvent first hands a few exact event/status pairs straight to
 * UIAdapter or LogsAdapter, then posts the event to every live observer through the Handler kept
 * from the first getInstance call. Observers are held through weak references, so registering does
 * not keep them alive. When the observer list exists but is empty, events are queued as Event
 * objects and replayed by the next addObserver call. The public instance methods all synchronize
 * on the singleton.
 */
package com.jalnovia.brownie.event;

import android.os.Handler;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.LogsAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EventManager {

    private static final String TAG = "EventManager";
    /**
     * Status values sent with an event code; the event codes below are grouped by thousands, e.g.
     * 3001 to 3026 name HTTP request types.
     */
    public static final short EVENT_IN_PROGRESS = 1000;
    public static final short EVENT_COMPLETED = 1001;
    public static final short EVENT_ERROR = 1002;
    public static final short EVENT_TIMEOUT = 1003;
    /**
     * Created by getInstance(Handler) and null until then, so getInstance() returns null before
     * that first call.
     */
    private static EventManager instance;
    /**
     * Every observer callback is posted here, so observers run on this Handler's looper thread
     * rather than on the sender's thread.
     */
    private Handler handler;
    public static final short ERROR_CODE = 500;
    public static final short SUCCESS_CODE = 200;

    public static final short HTTP_SIGN_IN = 3001;
    public static final short HTTP_START_BUTTON_DISCOVERY = 3002;
    public static final short HTTP_STOP_BUTTON_DISCOVERY = 3003;
    public static final short HTTP_START_BUTTON_RENAME = 3004;
    public static final short HTTP_START_BUTTON_CHANGE_ECO = 3005;
    public static final short HTTP_SAVE_RECIPE = 3006;
    public static final short HTTP_COPY_RECIPE = 3007;
    public static final short HTTP_EXECUTE_RECIPE = 3008;
    public static final short HTTP_UPDATE_GATEWAY = 3009;
    public static final short HTTP_REFRESH_CLOUD_GATEWAY = 3010;
    public static final short HTTP_SIGN_OUT = 3011;
    public static final short HTTP_DISCOVER_CLOUD_GATEWAY = 3012;
    public static final short HTTP_PAIR_GATEWAY = 3013;
    public static final short HTTP_START_BUTTON_UPDATE = 3014;
    public static final short HTTP_STOP_BUTTON_UPDATE = 3015;
    public static final short HTTP_DELETE_BUTTON = 3016;
    public static final short HTTP_DELETE_BUTTON_TIME_OUT = 3017;
    public static final short HTTP_DELETE_BRIDGE = 3018;
    public static final short HTTP_EDIT_BRIDGE = 3019;
    public static final short HTTP_INGREDIENT_STATE_CHANGED = 3020;
    public static final short HTTP_INGREDIENT_UPDATE = 3021;
    public static final short HTTP_INGREDIENT_DELETE = 3022;
    public static final short HTTP_APP_ENV_CONFIG = 3023;
    public static final short HTTP_BRIDGE_PING = 3024;
    public static final short HTTP_LOG = 3025;
    public static final short HTTP_ALERT_UPDATE = 3026;

    public static final short BLE_CONNECTED = 2001;
    public static final short BLE_DISCONNECTED = 2002;
    public static final short BLE_SCAN_WIFI_NW = 2003;
    public static final short BLE_SET_WIFI_NW = 2004;
    public static final short BLE_BRIDGE_PROVISION = 2005;
    public static final short BLE_WIFI_STATUS = 2006;
    public static final short BRIDGE_FW_UPDATE_ERROR = 2007;
    public static final short BRIDGE_LOCK_ERROR = 2008;
    public static final short BRIDGE_SETUP_STATUS = 2009;
    public static final short BRIDGE_STOP_WAC_MODE = 2010;
    public static final short BRIDGE_START_WAC_MODE = 2011;

    public static final short HA_DEVICE_DISCOVERED = 5001;
    public static final short HA_DISCOVERY_COMPLETE = 5002;
    public static final short GET_SONOS_FAVORITE = 5003;
    public static final short HUE_PAIRING_SUCCESSFUL = 5004;
    public static final short HUE_PAIRING_FAILED = 5005;
    public static final short HUE_PAIRING_TIMEDOUT = 5006;
    public static final short SAVED_DISCOVERED_DEVICES = 5007;

    public static final short APP_CONFIG_CHANGE_COMPLETE = 6001;
    public static final short APP_CONFIG_CHANGE_TIME_OUT = 6002;
    public static final short APP_CONFIG_CHANGE_INTERNAL = 6003;

    public static final short GET_ACCOUNT_INFO = 7001;
    public static final short APP_ALERT_UPDATE = 7002;
    public static final short SUBMIT_BRIDGE_LOG = 7003;
    public static final short ACCEPT_PRIVACY_POLICY = 7004;

    public static final short LOGIN_REQUEST = 8001;
    public static final short INTERNET_DOWN = 8002;
    public static final short INTERNET_UP = 8003;
    public static final short UNAUTHORISED_ERROR = 8004;
    public static final short SERVER_NOT_REACHABLE = 8005;
    public static final short INTERNAL_SERVER_ERROR = 8006;

    public static final short FIREBASE_AUTH_SUCCESS = 4001;
    public static final short FIREBASE_AUTH_FAILED = 4002;
    public static final short FIRE_BASE_BUTTON_DISCOVERED = 4003;
    public static final short FIREBASE_BUTTON_RESTORED = 4004;
    public static final short FIRE_BASE_UPDATE_GATEWAY = 4005;
    public static final short FIRE_BASE_LAST_EVENT = 4006;

    /**
     * Null until the first addObserver or removeObserver call; while null, sendEvent still reaches
     * the UI adapters but neither notifies observers nor queues the event.
     */
    private ArrayList<WeakReference<IEventObserver>> observers;
    /**
     * Filled by sendEvent while observers exists but is empty; drained and cleared by addObserver.
     */
    private ArrayList<Event> deadEvents = new ArrayList<>();

    private EventManager(Handler handler){
        this.handler=handler;
    }

    /**
     * Only the first call's handler is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized EventManager getInstance(Handler handler){
        if (instance==null){
            instance=new EventManager(handler);
        }
        return instance;
    }

    public static synchronized EventManager getInstance(){
        return instance;
    }

    public synchronized void addObserver(final IEventObserver eventObserver){
        if(observers==null){
            observers=new ArrayList<>();
        }
        LAP.log(TAG,"addObserver", "addRef IEventObserver:"+eventObserver);
        WeakReference<IEventObserver> addRef;
        // Registering the same object twice (matched by identity) adds nothing, so each observer
        // is notified once per event.
        if(contains(eventObserver)==null) {
            addRef = new WeakReference<>(eventObserver);
            LAP.log(TAG, "addObserver", "addRef WeakReference:"+addRef);
            observers.add(addRef);
        }

        // Deliver events that arrived while no observer was registered
        if(deadEvents.size()>0){
            // Replay goes through sendEvent, which now sees a non-empty list, so each queued event
            // is posted to every live observer, not just the new one, and any UIAdapter or
            // LogsAdapter case runs a second time. The lock is reentrant, so calling the
            // synchronized sendEvent from here does not block.
            for (Event event:deadEvents){
                sendEvent(event.getEvent(),event.getEventStatus(),event.getRequest(),event.getResponse(),event.getE());
            }
            // Cleared only after the loop, since removing entries inside the for-each would throw
            // ConcurrentModificationException; the replay cannot add to deadEvents because the
            // list is no longer empty.
            deadEvents.clear();
        }
    }

    public synchronized void removeObserver(final IEventObserver eventObserver){
        // Created here as well, because contains iterates observers and needs it non-null.
        if(observers==null){
            observers=new ArrayList<>();
        }
        WeakReference<IEventObserver> removeRef = contains(eventObserver);
        LAP.log(TAG,"removeObserver", "removeRef="+removeRef);
        if(removeRef!=null){
            observers.remove(removeRef);
        }
    }

    /**
     * Compares by reference (==), not equals; callers hold the lock and have made sure observers
     * is non-null. Passing null matches the first entry whose observer has been collected.
     */
    private WeakReference<IEventObserver> contains(final IEventObserver eventObserver){
        for (WeakReference<IEventObserver> existRef : observers){
            if(existRef.get()==eventObserver){
                return existRef;
            }
        }
        return null;
    }

    /**
     * UIAdapter and LogsAdapter run synchronously on the caller's thread while the lock is held,
     * whereas observers receive the event later through the Handler, posted in list order.
     */
    public synchronized void sendEvent(final short event, final short eventStatus, final Request request, final Response response, final Exception e){

        // Only these exact pairs go to UIAdapter, e.g. HTTP_COPY_RECIPE with EVENT_ERROR does but
        // with EVENT_COMPLETED does not; because of the else-if, at most one adapter is called per
        // event.
        if( (EventManager.APP_CONFIG_CHANGE_INTERNAL == event && EventManager.EVENT_COMPLETED == eventStatus)
                || ( EventManager.HTTP_COPY_RECIPE == event && EventManager.EVENT_ERROR == eventStatus)
                || ( EventManager.HTTP_DELETE_BUTTON == event && EventManager.EVENT_ERROR == eventStatus) ) {
            UIAdapter.getInstance().onEventReceived(event, eventStatus, request, response, e);
        } else if( EventManager.APP_ALERT_UPDATE == event && EventManager.EVENT_COMPLETED == eventStatus ) {
            LogsAdapter.getInstance().onEventReceived(event, eventStatus, request, response, e);
        }

        if(observers!=null) {
            // This counts list entries, so a reference whose observer was collected keeps the list
            // non-empty; the event is then neither delivered to it nor queued.
            if (observers.size() > 0) {
                for (WeakReference<IEventObserver> observerRef : observers) {
                    final IEventObserver evtObserver = observerRef.get();
                    // Entries whose observer has been garbage-collected are skipped.
                    if (evtObserver != null) {
                        // The parameters are final and captured here, so the Runnable sees this
                        // call's values whenever the Handler runs it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                evtObserver.onEventReceived(event, eventStatus, request, response, e);
                            }
                        });
                    }
                }
            } else {
                final Event deadEvent = new Event(event, eventStatus, request, response, e);
                deadEvents.add(deadEvent);
            }
        }
    }

}
