/*
 * Holds the device and user details attached to reports. The constructor fixes the token, user id
 * and build version string, and fetchSystemInfo later fills the module type, IQ flags, update
 * channel, firmware versions map and part number from a Context. Until that call, these fields
 * keep their declared defaults or null.
 */
package com.norletor.reportservice;

import android.content.Context;
import android.os.SMARTBuild;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.lib.Updater.Channel;
import com.norletor.lib.Updater.UpdateSettings;

import java.util.Map;

public final class ReportSystemInfo {
    public final String token;
    public final String userId;

    public ModuleType moduleType = ModuleType.Unknown;
    public Channel systemChannel = Channel.UNKNOWN;
    public Map<Integer, String> firmwareVersions;
    public String firmwareVersion;
    public Integer partNumber;
    public Boolean isIqDisabled;
    public Boolean isNoIqEnabled;

    @Deprecated
    public String oldUserId;

    public ReportSystemInfo(String token, String userId) {
        this.firmwareVersion = SMARTBuild.BUILD_VERSION;
        this.token = token;
        this.userId = userId;
    }

    public void fetchSystemInfo(Context context) {
        SMARTPersistenceStorage storage = SMARTPersistenceStorage.create(context);
        if (storage != null) {
            this.moduleType = storage.getModuleType();
            this.isIqDisabled = storage.isIqDisabled();
            // The utility check runs only when isIqDisabled is false, because a disabled IQ
            // already makes isNoIqEnabled true.
            this.isNoIqEnabled = this.isIqDisabled || CommonFrameworkUtils.isNoIqEnabled(context);
        }

        // These three fields are set even when storage creation returns null, so moduleType and
        // the IQ flags may stay at their defaults.
        this.systemChannel = UpdateSettings.getSystemChannel(context);
        this.firmwareVersions = UpdateSettings.getFirmwareVersions(context, null);
        this.partNumber = verifyPartNumber(UpdateSettings.getPartNumberAndHwRev(context));
    }

    // A part number of 0 means it is unknown.
    private static Integer verifyPartNumber(int partNumber) {
        // For example, 5 stays 5 while 0 becomes null.
        return (partNumber != 0) ? partNumber : null;
    }
}
