// Stand-in for the maker's library class com.norletor.commonframework.provider.AdvancedSettings:
// reads Settings.Global "share_data_usage" (1 on, 0 off) and "mixpanel_token".
package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

public class AdvancedSettings {
    public static boolean isShareDataUsageEnabled(Context context, boolean def) {
        return Settings.Global.getInt(context.getContentResolver(), "share_data_usage", def ? 1 : 0) != 0;
    }

    public static String getMixpanelTooken(Context context, String def) {
        String token = Settings.Global.getString(context.getContentResolver(), "mixpanel_token");
        return token != null ? token : def;
    }
}
