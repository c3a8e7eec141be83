/*
 * Runs under the OWNER user and receives reporting calls forwarded by ReportProxyService, relaying
 * each to EventManager as a message whose code is one of the constants below. onCreate refuses to
 * run for any other user and then creates the EventManager. It also waits for the region status
 * service before initializing common data, tracking boot and sending cached events, and it resets
 * user properties whenever this user returns to the foreground. The static helpers let other
 * classes start, bind and unbind it under the OWNER handle.
 */
package com.norletor.reportservice.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SMARTContext;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.reportservice.EventManager;
import com.norletor.reportservice.MixpanelManager;
import com.norletor.reportservice.aidl.IReportSingletoneService;
import com.norletor.reportservice.utils.Utils;
import com.norletor.smartregionapi.IRegionStatusListener;
import com.norletor.smartregionapi.SMARTRegionStatusManager;

/**
 * The ReportSingletonService is a service running on behalf of OWNER user and there is only one instance
 * of this service is running at a current time.
 */
public class ReportSingletonService extends Service {
    private static final String TAG = "ReportSingletonService";
    private static final boolean DEBUG = Utils.DEBUG;

    // Defines the Message.what
    public static final int ADD_USER_PROPS = 100;
    public static final int TRACK_EVENT = 200;
    public static final int TRACK_TIME_EVENT = 201;
    public static final int SET_ENABLED = 300;
    public static final int SET_TESTING = 301;
    public static final int FLUSH = 400;
    public static final int REGISTER_SUPER_PROPERTY = 500;
    public static final int UNREGISTER_SUPER_PROPERTY = 501;

    /**
     * Not sent from any binder method; it is posted only from onCreate once the region status
     * service reports ready.
     */
    public static final int SEND_CACHED_EVENTS = 1001;

    private final LocalBinder binder = new LocalBinder(this);
    private EventManager eventManager;
    private UserObserver userObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Throws before any state is created, so an instance for a non-owner user fails in
        // onCreate without building an EventManager.
        throwWhenOthersCall();

        final Context context = getApplicationContext();
        eventManager = new EventManager(context);

        new SMARTRegionStatusManager(context).registerStatusListener(new IRegionStatusListener() {
            @Override
            public void onServiceReady() {
                MixpanelManager.initializeCommonData(context);
                MixpanelManager.trackSystemBooted(context);
    
                // Queued after the MixpanelManager calls in the same callback, so the
                // cached-events request follows common-data initialization and the boot event.
                eventManager.sendRequest(SEND_CACHED_EVENTS);
            }
        });
        
        Log.i(TAG, "ReportSingletonService is created");

        // Passes the service itself as Context; UserObserver holds it weakly, and its Handler
        // binds to this thread's looper.
        userObserver = new UserObserver(this);
        userObserver.register();
        userObserver.subscribe(new UserObserver.UserSwitchListener() {
            @Override
            public void onCurrentUserOn() {
                MixpanelManager.resetUserProperties(context);
            }

            @Override
            public void onCurrentUserOff() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate; the observer clears its listener set
        // afterwards on its own handler.
        userObserver.unregister();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onBind ReportSingletonService");
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked again on each start request as well as in onCreate, which runs only once per
        // instance.
        throwWhenOthersCall();
        return START_STICKY;
    }

    static void startAsOwner(Context context) {
        Intent intent = new Intent(context, ReportSingletonService.class);
        SMARTContext.startServiceAsUser(context, intent, SMARTUserHandle.OWNER);
    }

    static void bindAsOwner(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, ReportSingletonService.class);
        // BIND_AUTO_CREATE creates the owner instance on first bind if it is not already running.
        SMARTContext.bindServiceAsUser(context, intent, serviceConnection, Context.BIND_AUTO_CREATE, SMARTUserHandle.OWNER);
    }

    static void unbind(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    private static void throwWhenOthersCall() throws RuntimeException {
        if (!SMARTUserHandle.isOwnerUser()) {
            throw new RuntimeException("ReportSingletonService should be started/called only on behalf of OWNER!");
        }
    }

    /**
     * Each method posts to EventManager and returns. Null Bundle and property-name arguments are
     * dropped here, while timeEvent, setEnabled, setTesting and flush pass their values through
     * unchecked.
     */
    private static class LocalBinder extends IReportSingletoneService.Stub {
        private final ReportSingletonService service;

        LocalBinder(ReportSingletonService service) {
            this.service = service;
        }

        @Override
        public void initializeCommonData(Bundle data) {
            if (data != null) {
                service.eventManager.sendRequest(ADD_USER_PROPS, data);
            }
        }

        @Override
        public void track(Bundle eventData) {
            if (eventData != null) {
                service.eventManager.sendRequest(TRACK_EVENT, eventData);
            }
        }

        @Override
        public void timeEvent(String eventName) {
            service.eventManager.sendRequest(TRACK_TIME_EVENT, eventName);
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            service.eventManager.sendRequest(SET_ENABLED, isEnabled);
        }

        @Override
        public void setTesting() {
            service.eventManager.sendRequest(SET_TESTING);
        }

        @Override
        public void flush() {
            service.eventManager.sendRequest(FLUSH);
        }

        @Override
        public void registerSuperProperty(Bundle superProperty) {
            if (superProperty != null) {
                service.eventManager.sendRequest(REGISTER_SUPER_PROPERTY, superProperty);
            }
        }

        @Override
        public void unregisterSuperProperty(String superPropertyName) {
            if (superPropertyName != null) {
                service.eventManager.sendRequest(UNREGISTER_SUPER_PROPERTY, superPropertyName);
            }
        }
    }
}
