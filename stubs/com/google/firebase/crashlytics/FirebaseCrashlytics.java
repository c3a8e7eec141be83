// Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics: logs what it is given
// under the tag "FirebaseCrashlytics" and sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        if (!FirebaseApp.isInitialized()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Only logs; Firebase's call also keeps this setting across app launches.
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "user id: " + userId);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + ": " + value);
    }
}
