/*
 * Starts both report services when the setup-completed action arrives, and on boot only if setup
 * is already complete. The singleton is started as owner before the proxy is started, and
 * StartTest expects the two start requests in that order.
 */
package com.norletor.reportservice.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.reportservice.utils.Utils;

/**
 * Starts the report services once the setup wizard is complete: on boot, or when the wizard ends.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.SETUP_COMPLETED_INTENT.equals(intent.getAction())
                || (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Utils.isOOBESetupComplete(context))) {
            ReportSingletonService.startAsOwner(context);
            ReportProxyService.start(context);
        }
    }
}
