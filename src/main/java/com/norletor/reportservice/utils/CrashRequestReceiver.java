package com.norletor.reportservice.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receive and act upon request for a controlled crash of Report Service it can be triggered from the shell as well
 * "adb shell am broadcast --receiver-include-background -a com.norletor.reportservice.please_crash"
 */
public class CrashRequestReceiver extends BroadcastReceiver {
    private static final String CRASH_REQUEST_INTENT = "com.norletor.reportservice.please_crash";

    public CrashRequestReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so nothing happens unless this exact action arrives.
        if (CRASH_REQUEST_INTENT.equals(intent.getAction())) {
            try
            {
                // cause a native crash of the VM
                Log.d("com.norletor.reportservice","Force native crash!");
                // The method is static, so invoke takes a null receiver. If reflection fails, the
                // stack trace is printed and the process keeps running.
                Class.forName("dalvik.system.VMDebug").getMethod("crash").invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
