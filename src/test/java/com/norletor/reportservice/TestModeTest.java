/*
 * Checks that setTesting turns tracking off for good: an event tracked before it is stored, while
 * one tracked after it is never stored, even though setEnabled(true) is called in between.
 */
package com.norletor.reportservice;

import static com.norletor.reportservice.TestBoard.event;
import static com.norletor.reportservice.TestBoard.named;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.norletor.commonframework.metrics.IAnalyticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void testModeKeepsTrackingOffForGood() throws Exception {
        TestBoard.setValues(app, null);
        IAnalyticsService client = TestBoard.boot(app, 0, null);
        client.track(event("Before Test Mode", "{}"));
        client.setTesting();
        client.setEnabled(true);
        client.track(event("In Test Mode", "{}"));
        TestBoard.idle();

        TestBoard.await(() -> TestBoard.stored(app, "events"), named("Before Test Mode"));
        // The earlier event is awaited first, so storing is known to work. The one-second pause
        // then gives the later event time to appear before its absence is asserted.
        Thread.sleep(1000);
        assertFalse(TestBoard.stored(app, "events").stream().anyMatch(named("In Test Mode")));
    }
}
