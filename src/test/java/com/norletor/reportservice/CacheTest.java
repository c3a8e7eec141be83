/*
 * Checks that calls reaching the singleton service before its region service reports ready are
 * held rather than stored. Once it is ready, they are replayed in their original order ahead of
 * later calls, and a timer started before readiness still gives its event a duration.
 */
package com.norletor.reportservice;

import static com.norletor.reportservice.TestBoard.event;
import static com.norletor.reportservice.TestBoard.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.norletor.reportservice.aidl.IReportSingletoneService;
import com.norletor.reportservice.system.ReportSingletonService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callsBeforeSetUpAreReplayedOnceInOrder() throws Exception {
        TestBoard.setValues(app, null);
        // Created as Android does, without running the main thread after onCreate: client calls
        // arrive on binder threads before the region service's ready callback runs.
        ReportSingletonService singleton = Robolectric.buildService(ReportSingletonService.class).get();
        // onCreate is called by hand and the main looper is not idled, so any work that onCreate
        // posts to the main thread is still pending when the calls below arrive.
        singleton.onCreate();
        IReportSingletoneService service = IReportSingletoneService.Stub.asInterface(singleton.onBind(new Intent()));
        service.track(event("First", "{}"));
        service.timeEvent("Second");
        service.track(event("Second", "{}"));
        // Gives background storing time to run. Mixpanel's events table must still be empty, which
        // proves the early calls were held and not merely delayed.
        Thread.sleep(300);
        assertEquals(List.of(), TestBoard.stored(app, "events"));

        TestBoard.idle(); // the region service says ready
        service.track(event("Third", "{}"));
        // Third was tracked after readiness, so waiting for it means the held calls have had their
        // turn.
        TestBoard.await(() -> TestBoard.stored(app, "events"), named("Third"));
        List<JSONObject> events = TestBoard.stored(app, "events").stream()
                .filter(named("First").or(named("Second")).or(named("Third"))).collect(Collectors.toList());
        assertEquals(List.of("First", "Second", "Third"),
                events.stream().map(record -> record.optString("event")).collect(Collectors.toList()));
        // Index 1 is Second, whose timeEvent came before readiness; the replay must keep that
        // timer so that $duration is added.
        assertTrue(events.get(1).getJSONObject("properties").has("$duration"));
    }
}
