/*
 * Runs the whole flow end to end as a demonstration rather than a check. It boots with the proxy
 * on, sends events through a user-10 client, waits for them at the DataProxyServer, and lets the
 * delayed Boot Complete fire. It then sends the crash request broadcast and prints the names of
 * the events received and the crash log line. It fails only if an awaited record never arrives or
 * the log line is missing.
 */
package com.norletor.reportservice;

import android.app.Application;
import android.content.Intent;

import com.norletor.commonframework.metrics.IAnalyticsService;
import com.norletor.dataproxy.DataProxyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start: a board with the Mixpanel proxy on boots the app, a client in user 10 uses
 * the proxy; the data proxy stand-in prints each record that reaches it, the example a summary.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportServiceExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataProxyServer dataProxy = new DataProxyServer();
        TestBoard.setValues(app, dataProxy.url());
        IAnalyticsService client = TestBoard.boot(app, 10, "alice@school.edu");

        client.track(TestBoard.event("Lesson Opened", "{\"lesson\":\"Fractions\",\"slides\":12}"));
        client.timeEvent("Quiz Finished");
        // Room is registered after Quiz Finished's timer starts but before that event is tracked,
        // and it is removed right after the event.
        client.registerSuperProperty(TestBoard.event(null, "{\"Room\":\"B12\"}"));
        client.track(TestBoard.event("Quiz Finished", "{}"));
        client.unregisterSuperProperty("Room");
        client.flush();
        TestBoard.idle();
        TestBoard.await(() -> dataProxy.received("/track"), TestBoard.named("Quiz Finished"));

        // Thirty seconds on the main looper make the delayed Boot Complete event due, and a second
        // flush then sends it.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        client.flush();
        TestBoard.idle();
        TestBoard.await(() -> dataProxy.received("/track"), TestBoard.named("Boot Complete"));

        // The crash request is observed through the line it logs under the app's tag, which the
        // last print reads.
        app.sendBroadcast(new Intent("com.norletor.reportservice.please_crash"));
        TestBoard.idle();
        dataProxy.stop();

        StringBuilder names = new StringBuilder();
        for (JSONObject record : dataProxy.received("/track")) {
            names.append("\n  ").append(record.getString("event"));
        }
        System.out.println("== Events that reached the data proxy, with their properties above:" + names);
        System.out.println("== Crash request: " + ShadowLog.getLogsForTag("com.norletor.reportservice").get(0).msg);
    }
}
