// Stand-in for the maker's library class com.norletor.commonframework.beta.BetaFeatureHelper: a beta
// feature is on when Settings.Global "beta_feature_" + its name is 1.
package com.norletor.commonframework.beta;

import android.content.Context;
import android.provider.Settings;

public class BetaFeatureHelper {
    public static boolean isFeatureEnabled(Context context, String name) {
        return Settings.Global.getInt(context.getContentResolver(), "beta_feature_" + name, 0) != 0;
    }
}
