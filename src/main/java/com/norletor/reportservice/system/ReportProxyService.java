/*
 * Exposes an IAnalyticsService binder to callers in any user and forwards its calls to the
 * ReportSingletonService, which is bound under the OWNER user handle. LocalBinder turns each
 * binder call into a Message on QueueMessagesHandler. On its looper thread, the handler reads the
 * current IReportSingletoneService reference and invokes the matching remote method. That
 * reference is shared state set and cleared by the ServiceConnection callbacks, so requests
 * handled while the connection is down are dropped rather than buffered. onCreate sets up crash
 * reporting and starts the owner binding, and onDestroy releases it.
 */
package com.norletor.reportservice.system;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTPersonalizationService;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.metrics.IAnalyticsService;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;
import com.norletor.reportservice.MixpanelManager;
import com.norletor.reportservice.aidl.IReportSingletoneService;
import com.norletor.reportservice.utils.Utils;

import java.util.concurrent.atomic.AtomicReference;

/**
 * ReportProxyService is a proxy to get access from any user to ReportSingletonService
 * which is running under OWNER user handle.
 */
public class ReportProxyService extends Service {
    private static final String TAG = "ReportProxyService";
    private static final boolean DEBUG = Utils.DEBUG;

    /**
     * Created during field initialization, so it attaches to the looper of the thread constructing
     * the service, and forwarded calls run there one at a time in arrival order.
     */
    private final QueueMessagesHandler queueHandler = new QueueMessagesHandler(this);
    private final LocalBinder binder = new LocalBinder(this);
    /**
     * Written by the connection callbacks and read by the handler; null means not connected, and
     * handleMessage then skips the message.
     */
    private final AtomicReference<IReportSingletoneService> reportSingletonService = new AtomicReference<>();
    private final ServiceConnection singletonServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Publishes the remote stub before queuing ADD_USER_PROPS, so that message finds a
            // non-null reference when it is handled.
            reportSingletonService.set(IReportSingletoneService.Stub.asInterface(service));
            final Bundle bundle = new Bundle();
            // Sends the current account identifier, which is null for the default user, and this
            // runs again on every reconnect.
            bundle.putString(MixpanelManager.SMART_ACC_ID_KEY, getSMARTAccount(getApplicationContext()));
            queueHandler.sendRequest(ReportSingletonService.ADD_USER_PROPS, bundle);
            if (DEBUG) {
                Log.d(TAG, " onServiceConnected() " + userUidMsg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            IReportSingletoneService reportSingletonService = ReportProxyService.this.reportSingletonService.get();
            if (DEBUG) {
                Log.d(TAG, " onServiceDisconnected() " + userUidMsg);
            }

            // Clearing the reference turns later queued requests into no-ops until
            // onServiceConnected runs again.
            if (reportSingletonService != null) {
                ReportProxyService.this.reportSingletonService.set(null);
            }
        }
    };
    private String userUidMsg;

    @Override
    public void onCreate() {
        super.onCreate();
        initReporting();
        // Kept only for the debug log lines in the lifecycle and connection callbacks.
        userUidMsg = "Called on UID: " + SMARTUserHandle.getUserHandle();
        if (DEBUG) {
            Log.d(TAG, "onCreate() " + userUidMsg);
        }
        // Binding is asynchronous, so any request handled before onServiceConnected finds no
        // reference and is dropped.
        ReportSingletonService.bindAsOwner(getApplicationContext(), singletonServiceConnection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "onBind ReportProxyService");
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Log.d(TAG, "onDestroy() " + userUidMsg);
        }

        // Must pass the same connection object used in onCreate so the unbind matches the earlier
        // bind.
        ReportSingletonService.unbind(getApplicationContext(), singletonServiceConnection);
    }

    /**
     * Uses startService rather than binding, so the service keeps running, and is restarted
     * through START_STICKY, independently of bound clients.
     */
    static void start(Context context) {
        if (DEBUG) {
            Log.d(TAG, "starting ReportProxyService");
        }
        Intent intent = new Intent(context, ReportProxyService.class);
        context.startService(intent);
    }

    /**
     * Returns null for the default user, when the personalization service binder is missing, or on
     * RemoteException. Otherwise it returns the current user name, hashed through Utils unless the
     * Mixpanel proxy check returns true.
     */
    private static String getSMARTAccount(Context context) {
        if (SMARTUserHandle.isDefaultUser()) {
            return null;
        }
        // Looks up the system service by name and wraps its binder; a null binder gives a null
        // stub and the null return below.
        ISMARTPersonalizationService service = ISMARTPersonalizationService.Stub.asInterface((IBinder) context
            .getSystemService("SMARTPersonalizationService"));

        if (service != null) {
            try {
                String smartAccount = service.getCurrentUserName();
                if (!Utils.isMixpanelProxyEnabled(context)) {
                    smartAccount = Utils.generateSmartAccountHash(smartAccount);
                }
                return smartAccount;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Errors are caught and logged, so a Firebase or settings failure does not abort onCreate or
     * the owner binding that follows it.
     */
    private void initReporting() {
        try {
            Log.d(TAG, "Initializing default FirebaseApp");
            FirebaseApp.initializeApp(this);

            // Both branches pass this value to setCrashlyticsCollectionEnabled, so collection is
            // switched on or off explicitly on every creation.
            boolean isEnabled = AdvancedSettings.isShareDataUsageEnabled(this, true);
            
            if (isEnabled) {
                Log.d(TAG, "Enabling Crashlytics");
                final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.setCrashlyticsCollectionEnabled(isEnabled);
                final String hashedBuildNumber = BoardConfiguration.getHashedBuildNumber(getApplicationContext());
                // Reports are identified by a hashed build number and tagged with the board
                // configuration, the build type and the board name.
                firebaseCrashlytics.setUserId(hashedBuildNumber);
                final String boardTypeString = Utils.formatModuleType(SMARTPersistenceStorage.getModuleType(this));
                firebaseCrashlytics.setCustomKey("boardConfiguration", boardTypeString);
                firebaseCrashlytics.setCustomKey("buildType", Build.TYPE + "Build");
                firebaseCrashlytics.setCustomKey("deviceType",  Build.BOARD);
                Log.d(TAG, "Crashlytics was initialized for ReportService");
            } else {
                Log.d(TAG, "Crashlytics was not initialized for ReportService - Disabling Crashlytics");
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isEnabled);
            }

        } catch (Exception e) {
            Log.e(TAG, "initCrashReporting failed", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the start intent is ignored
        // because requests arrive through binding.
        return START_STICKY;
    }

    /**
     * Moves requests from binder threads onto one looper, so remote calls to the singleton are
     * made sequentially and in the order they were enqueued.
     */
    private static final class QueueMessagesHandler extends Handler {
        private final ReportProxyService service;

        QueueMessagesHandler(ReportProxyService service) {
            super(Looper.myLooper());
            this.service = service;
        }

        /**
         * obj carries the payload and handleMessage casts it by command: a Boolean for
         * SET_ENABLED, a Bundle for tracking and super properties, and a String for time events
         * and unregistering.
         */
        public void sendRequest(int cmd, Object arg) {
            sendMessage(obtainMessage(cmd, arg));
        }

        public void sendRequest(int cmd) {
            sendMessage(obtainMessage(cmd));
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Read once per message, so a disconnect during handling cannot swap the reference
                // used by the switch.
                IReportSingletoneService reportSingletonService = service.reportSingletonService.get();

                if (reportSingletonService != null) {
                    if (DEBUG) {
                        Log.d(TAG, "handleMessage() " + msg);
                    }

                    // Codes are ReportSingletonService constants; any other code falls to default
                    // and is ignored.
                    switch (msg.what) {
                        case ReportSingletonService.SET_ENABLED:
                            reportSingletonService.setEnabled((boolean) msg.obj);
                            break;

                        case ReportSingletonService.TRACK_EVENT:
                            reportSingletonService.track((Bundle) msg.obj);
                            break;

                        case ReportSingletonService.TRACK_TIME_EVENT:
                            reportSingletonService.timeEvent((String) msg.obj);
                            break;

                        case ReportSingletonService.ADD_USER_PROPS:
                            reportSingletonService.initializeCommonData((Bundle) msg.obj);
                            break;

                        case ReportSingletonService.SET_TESTING:
                            reportSingletonService.setTesting();
                            break;

                        case ReportSingletonService.FLUSH:
                            reportSingletonService.flush();
                            reportSingletonService.registerSuperProperty((Bundle) msg.obj);
                            break;

                        case ReportSingletonService.REGISTER_SUPER_PROPERTY:
                            reportSingletonService.registerSuperProperty((Bundle) msg.obj);
                            break;

                        case ReportSingletonService.UNREGISTER_SUPER_PROPERTY:
                            reportSingletonService.unregisterSuperProperty((String) msg.obj);
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // Catches RemoteException from a dead owner process and ClassCastException from a
                // mismatched payload, so one bad message does not stop later ones.
                Log.e(TAG, "Error has occurred during processing message " + msg, e);
            }

        }
    }

    /**
     * Each method only enqueues a message and returns, so client calls do not wait for the
     * owner-side service.
     */
    private static final class LocalBinder extends IAnalyticsService.Stub {
        private final ReportProxyService service;

        LocalBinder(ReportProxyService service) {
            this.service = service;
        }


        @Override
        public void initializeCommonData(Bundle common) {

        }

        @Override
        public void track(Bundle event) {
            // The Bundle is queued as-is; a null event reaches the singleton, whose track drops
            // it.
            service.queueHandler.sendRequest(ReportSingletonService.TRACK_EVENT, event);
        }

        @Override
        public void timeEvent(String eventName) {
            service.queueHandler.sendRequest(ReportSingletonService.TRACK_TIME_EVENT, eventName);
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            service.queueHandler.sendRequest(ReportSingletonService.SET_ENABLED, isEnabled);
        }

        @Override
        public void setTesting() {
            service.queueHandler.sendRequest(ReportSingletonService.SET_TESTING);
        }

        @Override
        public void flush() {
            service.queueHandler.sendRequest(ReportSingletonService.FLUSH);
        }

        @Override
        public void registerSuperProperty(Bundle superProperty) {
            service.queueHandler.sendRequest(ReportSingletonService.REGISTER_SUPER_PROPERTY, superProperty);
        }

        @Override
        public void unregisterSuperProperty(String superPropertyName) {
            service.queueHandler.sendRequest(ReportSingletonService.UNREGISTER_SUPER_PROPERTY, superPropertyName);
        }
    }
}
