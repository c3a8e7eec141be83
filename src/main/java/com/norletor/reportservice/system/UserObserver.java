/*
 * Watches user foreground and background broadcasts and relays them to subscribed listeners.
 * register installs at most one receiver and unregister removes it. Subscribing, unsubscribing,
 * notifying and clearing all run as posts to one Handler, so the listener set is touched only on
 * that handler's thread and in post order. Foreground notices are delayed by 500 ms, while
 * background notices are posted immediately.
 */
package com.norletor.reportservice.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.norletor.reportservice.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * UserObserver provides a way to track moments of switching to another user (ACTION_USER_BACKGROUND
 * broadcasting) or to the current (ACTION_USER_FOREGROUND) by clients.
 */
public class UserObserver {
    private static final String TAG = "SMARTUserObserver";
    private static final boolean DEBUG = Utils.DEBUG;

    /**
     * Held weakly, so register and unregister do nothing once the context has been collected.
     */
    private final WeakReference<Context> mContext;
    /**
     * HashSet ignores duplicate subscriptions; it is read and changed only inside uiHandler
     * runnables.
     */
    private final HashSet<UserSwitchListener> listeners = new HashSet<>();
    /**
     * The no-argument Handler binds to the looper of the thread constructing the observer, so that
     * thread must have one.
     */
    private final Handler uiHandler = new Handler();
    private BroadcastReceiver broadcastReceiver;

    public UserObserver(Context context) {
        mContext = new WeakReference<>(context);
    }

    public void register() {
        if (DEBUG) {
            Log.d(TAG, "register");
        }
        Context context = mContext.get();
        // The null check means repeated register calls install only one receiver.
        if (context != null && broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_USER_FOREGROUND.equals(intent.getAction())) {
                        notifyListenersOn();
                    } else if (Intent.ACTION_USER_BACKGROUND.equals(intent.getAction())) {
                        notifyListenersOff();
                    }

                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
            intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    public void unregister() {
        if (DEBUG) {
            Log.d(TAG, "unregister");
        }
        final Context context = mContext.get();
        if (context != null && broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            // Reset so a later register call can install a new receiver.
            broadcastReceiver = null;
            // Posted rather than run directly, so subscriptions queued earlier are applied before
            // the set is cleared.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    listeners.clear();
                }
            });
        }
    }

    public void subscribe(final UserSwitchListener l) {
        if (DEBUG) {
            Log.d(TAG, "subscribe " + l);
        }
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                listeners.add(l);
            }
        });
    }

    public void unsubscribe(final UserSwitchListener l) {
        if (DEBUG) {
            Log.d(TAG, "unsubscribe " + l);
        }
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                listeners.remove(l);
            }
        });
    }

    private void notifyListenersOn() {
        // Runs 500 ms after the foreground broadcast, using whichever listeners are subscribed at
        // that moment.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                for (UserSwitchListener l : listeners) {
                    if (DEBUG) {
                        Log.d(TAG, "onCurrentUserOn " + l);
                    }
                    l.onCurrentUserOn();
                }
            }
        }, DELAY_FOR_SMART_USER_ACC_ID_ON);
    }

    private void notifyListenersOff() {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                for (UserSwitchListener l : listeners) {
                    if (DEBUG) {
                        Log.d(TAG, "onCurrentUserOff " + l);
                    }
                    l.onCurrentUserOff();
                }
            }
        });
    }

    private static final int DELAY_FOR_SMART_USER_ACC_ID_ON = 500;


    public interface UserSwitchListener {
        void onCurrentUserOn();

        void onCurrentUserOff();
    }
}
