// Stand-in for Firebase's com.google.firebase.FirebaseApp: only remembers that the default app was initialized.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // Always succeeds here, unlike Firebase, which returns null when its resource options
            // are missing.
            defaultApp = new FirebaseApp();
            Log.i("FirebaseApp", "Default FirebaseApp initialized for " + context.getPackageName());
        }
        return defaultApp;
    }

    public static boolean isInitialized() {
        return defaultApp != null;
    }
}
