// Stand-in for the maker's library class com.norletor.lib.Updater.UpdateSettings: reads Settings.Global
// "update_channel" (a Channel name), "part_number_hw_rev" (part number times 100 plus the hardware
// revision) and "firmware_versions" ("id=version" pairs split by ';', e.g. "1=T1.2;3=").
package com.norletor.lib.Updater;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UpdateSettings {
    public static int getPartNumberAndHwRev(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "part_number_hw_rev", 0);
    }

    public static Channel getSystemChannel(Context context) {
        try {
            return Channel.valueOf(Settings.Global.getString(context.getContentResolver(), "update_channel"));
        } catch (RuntimeException e) {
            return Channel.UNKNOWN;
        }
    }

    /** Versions by firmware id, of the ids given, or of all with null. */
    public static Map<Integer, String> getFirmwareVersions(Context context, Set<Integer> ids) {
        Map<Integer, String> versions = new TreeMap<>();
        String pairs = Settings.Global.getString(context.getContentResolver(), "firmware_versions");
        for (String pair : pairs == null ? new String[0] : pairs.split(";")) {
            String[] idAndVersion = pair.split("=", 2);
            int id = Integer.parseInt(idAndVersion[0].trim());
            if (ids == null || ids.contains(id)) {
                versions.put(id, idAndVersion.length > 1 ? idAndVersion[1] : "");
            }
        }
        return versions;
    }
}
