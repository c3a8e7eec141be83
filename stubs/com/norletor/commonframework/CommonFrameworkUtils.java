// Stand-in for the maker's library class com.norletor.commonframework.CommonFrameworkUtils: reads
// Settings.Global "no_iq_enabled" (1 when on).
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public class CommonFrameworkUtils {
    public static boolean isNoIqEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "no_iq_enabled", 0) != 0;
    }
}
