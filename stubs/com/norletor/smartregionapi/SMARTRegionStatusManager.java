// Stand-in for the maker's library class com.norletor.smartregionapi.SMARTRegionStatusManager: the
// region service is ready at once, and says so on the main thread.
package com.norletor.smartregionapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SMARTRegionStatusManager {
    public SMARTRegionStatusManager(Context context) {
    }

    public void registerStatusListener(IRegionStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onServiceReady);
    }
}
