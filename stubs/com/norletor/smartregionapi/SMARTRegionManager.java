// Stand-in for the maker's library class com.norletor.smartregionapi.SMARTRegionManager: the region's
// URL for a key is Settings.Global "region_url_" + key.
package com.norletor.smartregionapi;

import android.content.Context;
import android.provider.Settings;

public class SMARTRegionManager {
    private final Context context;

    public SMARTRegionManager(Context context) {
        this.context = context;
    }

    public String getURL(String key) {
        return Settings.Global.getString(context.getContentResolver(), "region_url_" + key);
    }
}
