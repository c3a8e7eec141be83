/*
 * Queues tracking requests onto its own background HandlerThread and hands each one to the
 * matching static MixpanelManager call. Callers post a message code and an optional payload
 * through sendRequest. EventHandler runs on the background looper and keeps messages in a FIFO
 * cache until MixpanelManager reports that its common data is initialised. After that it replays
 * the backlog before the message at hand. A DeadObjectException puts the incoming message back
 * into the cache, while any other RemoteException drops it.
 */
package com.norletor.reportservice;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.reportservice.system.ReportSingletonService;
import com.norletor.reportservice.utils.Utils;

import java.util.ArrayDeque;
import java.util.Queue;

/*
 * class to process tracking events
 */
public class EventManager {

    private static final String TAG = "RS:EventManager";

    private static final boolean DEBUG = Utils.DEBUG;

    private Context context;
    private final Handler bgHandler;
    private final HandlerThread handlerThread;

    public EventManager(Context context) {
        this.context = context;
        if (DEBUG) Log.d(TAG, "EventManager construct");

        handlerThread = new HandlerThread(TAG + "_BackgroundThread");
        handlerThread.start();
        bgHandler = new EventHandler(handlerThread.getLooper());
    }

    /**
     * Both overloads only enqueue and return before the event is processed. The message code picks
     * the branch in processMessage, and event_data becomes msg.obj.
     */
    public void sendRequest(int event_id, Object event_data){
        bgHandler.sendMessage(bgHandler.obtainMessage(event_id, event_data));
    }

    public void sendRequest(int event_id){
        bgHandler.sendMessage(bgHandler.obtainMessage(event_id));
    }

    private void setUserProperties(Bundle data){
        MixpanelManager.setUserProperties(context, data);
    }

    private void trackEvent(Bundle data){
        // Reads the event name and its JSON properties string from fixed Bundle keys; a missing
        // key gives null, which is passed on unchanged.
        MixpanelManager.track(context, data.getString("event_name"), data.getString("json_to_string"));
    }

    private void trackTimeEvent(String event_name){
        MixpanelManager.timeEvent(context, event_name);
    }

    private void registerSuperProperty(Bundle data){
        // Only the JSON string under the same key used for events is read, so other Bundle entries
        // are ignored.
        MixpanelManager.registerSuperProperty(this.context, data.getString("json_to_string"));
    }

    private void unregisterSuperProperty(String super_property_name){
        MixpanelManager.unregisterSuperProperty(this.context, super_property_name);
    }

    private void settingEnabled(boolean enabled){
        MixpanelManager.setEnabled(enabled);
    }

    private void settingTesting(){
        MixpanelManager.setTesting();
    }

    private void doFlush(){
        MixpanelManager.flush(this.context);
    }


    private final class EventHandler extends Handler {
        /**
         * The backlog is touched only from handleMessage on the looper thread. Its entries are
         * copies made by Message.obtain, because the looper recycles the original message once
         * handleMessage returns.
         */
        private final Queue<Message> messagesCache = new ArrayDeque<Message>();
        EventHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // SEND_CACHED_EVENTS only triggers sending of the cached events and is never cached
            // itself
            if (DEBUG && (msg.what == ReportSingletonService.SEND_CACHED_EVENTS)) {
                Log.d(TAG, "try to send cached events");
            }

            // Until MixpanelManager is initialised, every message except SEND_CACHED_EVENTS is held
            // back in arrival order. The backlog is replayed before the next message once the flag
            // is set.
            if (!MixpanelManager.isCommonDataInitialized.get()) {
                cacheMessage(msg);
                return;
            }

            // Drains oldest first so events keep their arrival order. The head is only peeked with
            // element() and is removed after processing, so a path that returns early leaves it
            // queued.
            while (!messagesCache.isEmpty()) {
                Message cachedMessage = messagesCache.element();
                try {
                    processMessage(cachedMessage);
                } catch (DeadObjectException e) {
                    Log.e(TAG, "Failed process message: " + cachedMessage.what, e);
                    cacheMessage(msg);
                    return;
                } catch (RemoteException e) {
                    Log.e(TAG, "Ignoring failed message: " + cachedMessage.what, e);
                    // Ignore this message as this it is not temporary exception like DeadObjectException
                }
                // The copy made in cacheMessage is owned here, so it goes back to the pool once it
                // has been handled or dropped.
                cachedMessage.recycle();
                messagesCache.remove();
            }

            // Reached only once the backlog is empty.
            try {
                processMessage(msg);
            } catch (DeadObjectException e) {
                Log.e(TAG, "Failed process message: " + msg.what, e);
                cacheMessage(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Ignoring failed message: " + msg.what, e);
                // Ignore this message as this it is not temporary exception like DeadObjectException
            }
        }

        private void cacheMessage(Message msg) {
            // SEND_CACHED_EVENTS is filtered out so a trigger message never lands in the backlog.
            // Any other code is queued again every time it arrives, duplicates included.
            if (msg.what != ReportSingletonService.SEND_CACHED_EVENTS) {
                if (DEBUG) Log.d(TAG, "caching msg");
                messagesCache.add(Message.obtain(msg));
            }
        }

        private void processMessage(Message msg) throws RemoteException {
            // Each code needs its own obj type: a Bundle for ADD_USER_PROPS, TRACK_EVENT and
            // REGISTER_SUPER_PROPERTY, a String for TRACK_TIME_EVENT and UNREGISTER_SUPER_PROPERTY,
            // and a non-null Boolean for SET_ENABLED. Unknown codes are ignored.
            switch (msg.what) {
                case ReportSingletonService.ADD_USER_PROPS:
                    setUserProperties((Bundle) msg.obj);
                    break;
                case ReportSingletonService.TRACK_EVENT:
                    trackEvent((Bundle) msg.obj);
                    break;
                case ReportSingletonService.TRACK_TIME_EVENT:
                    trackTimeEvent((String) msg.obj);
                    break;
                case ReportSingletonService.SET_ENABLED:
                    settingEnabled((Boolean) msg.obj);
                    break;
                case ReportSingletonService.REGISTER_SUPER_PROPERTY:
                    registerSuperProperty((Bundle) msg.obj);
                    break;
                case ReportSingletonService.UNREGISTER_SUPER_PROPERTY:
                    unregisterSuperProperty((String) msg.obj);
                    break;
                case ReportSingletonService.SET_TESTING:
                    settingTesting();
                    break;
                case ReportSingletonService.FLUSH:
                    doFlush();
                    break;
            }
        }
    }
}
