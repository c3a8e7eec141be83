// Stand-in for the maker's library class com.norletor.commonframework.SMARTPersistenceStorage: reads
// Settings.Global "module_type" (a ModuleType name) and "iq_disabled" (1 when IQ is disabled).
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public class SMARTPersistenceStorage {
    private final Context context;

    private SMARTPersistenceStorage(Context context) {
        this.context = context;
    }

    public static SMARTPersistenceStorage create(Context context) {
        return new SMARTPersistenceStorage(context);
    }

    public static ModuleType getModuleType(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), "module_type");
        try {
            return ModuleType.valueOf(name);
        } catch (RuntimeException e) {
            return ModuleType.Unknown;
        }
    }

    public ModuleType getModuleType() {
        return getModuleType(context);
    }

    public boolean isIqDisabled() {
        return Settings.Global.getInt(context.getContentResolver(), "iq_disabled", 0) != 0;
    }
}
