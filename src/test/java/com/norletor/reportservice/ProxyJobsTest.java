/*
 * Exercises each client call of the proxy service with the Mixpanel proxy enabled, so that flushed
 * records are posted to a local DataProxyServer and read back from it by path. One server is
 * created for the whole class. Before each test, the board values point the region proxy URL at it
 * and a fresh client is booted as user 10 with an account name. Each test calls the client,
 * flushes, drains the main looper where the proxy queues its calls, and then polls the server's
 * received records.
 */
package com.norletor.reportservice;

import static com.norletor.reportservice.TestBoard.event;
import static com.norletor.reportservice.TestBoard.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.norletor.commonframework.metrics.IAnalyticsService;
import com.norletor.dataproxy.DataProxyServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** The client's jobs through the proxy, with the Mixpanel proxy on: events reach the data proxy stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProxyJobsTest {
    private static DataProxyServer dataProxy;
    private final Application app = RuntimeEnvironment.getApplication();
    private IAnalyticsService client;

    @BeforeClass
    public static void startDataProxy() throws IOException {
        dataProxy = new DataProxyServer();
    }

    @AfterClass
    public static void stopDataProxy() {
        dataProxy.stop();
    }

    @Before
    public void boot() {
        TestBoard.setValues(app, dataProxy.url());
        // User 10 is a secondary user, so the personalization service's account name is attached
        // to this client's events.
        client = TestBoard.boot(app, 10, "alice@school.edu");
    }

    private boolean arrived(String event) {
        return dataProxy.received("/track").stream().anyMatch(named(event));
    }

    /**
     * Flushing is not enough on its own: the proxy queues the flush on the main thread, so idle()
     * must run before any upload. await then polls for up to ten seconds.
     */
    private JSONObject flushAndAwait(String event) throws Exception {
        client.flush();
        TestBoard.idle();
        return TestBoard.await(() -> dataProxy.received("/track"), named(event)).getJSONObject("properties");
    }

    @Test
    public void trackSendsPropertiesAndAccount() throws Exception {
        client.track(null);
        // Neither a null bundle nor unparseable JSON may break the client. The unparseable event
        // is still sent, but without the account property.
        client.track(event("Pen Used", "not json"));
        client.track(event("Lesson Opened", "{\"lesson\":\"Fractions\",\"slides\":12}"));
        JSONObject properties = flushAndAwait("Lesson Opened");
        assertEquals("Fractions", properties.getString("lesson"));
        assertEquals(12, properties.getInt("slides"));
        // With the proxy on, the account name is sent exactly as given; without the proxy,
        // ReportProxyServiceTest expects a hash.
        assertEquals("alice@school.edu", properties.getString("SMART Account"));
        assertFalse(TestBoard.await(() -> dataProxy.received("/track"), named("Pen Used"))
                .getJSONObject("properties").has("SMART Account"));
    }

    @Test
    public void timedEventCarriesDuration() throws Exception {
        client.timeEvent("Quiz Finished");
        client.track(event("Quiz Finished", "{}"));
        // $duration comes from the earlier timeEvent. It is only checked to be non-negative
        // because the elapsed time varies.
        assertTrue(flushAndAwait("Quiz Finished").getDouble("$duration") >= 0);
    }

    @Test
    public void disabledTrackingDoesNothing() throws Exception {
        client.track(event("Held", "{}"));
        // Held is queued before tracking is turned off. The flush while disabled must not send it,
        // yet it is kept and goes out with the flush after re-enabling.
        client.setEnabled(false);
        client.flush();
        client.track(event("Hidden", "{}"));
        client.timeEvent("Shown");
        client.registerSuperProperty(event(null, "{\"Mode\":\"off\"}"));
        TestBoard.idle();
        // A fixed pause gives a wrongful upload time to happen before its absence is asserted.
        Thread.sleep(1000);
        assertFalse(arrived("Held"));

        client.setEnabled(true);
        client.track(event("Shown", "{}"));
        JSONObject properties = flushAndAwait("Shown");
        // No $duration and no Mode: the timer and super property given while disabled were
        // dropped, not deferred.
        assertFalse(properties.has("$duration"));
        assertFalse(properties.has("Mode"));
        assertTrue(arrived("Held"));
        assertFalse(arrived("Hidden"));
    }

    @Test
    public void flushSendsQueuedEvents() throws Exception {
        client.track(event("Board Woke", "{}"));
        TestBoard.idle();
        Thread.sleep(500);
        assertFalse(arrived("Board Woke"));
        flushAndAwait("Board Woke");
    }

    @Test
    public void superPropertiesComeAndGo() throws Exception {
        client.registerSuperProperty(event(null, "{\"Room\":\"B12\"}"));
        client.track(event("Note Saved", "{}"));
        // The unregister call is made while disabled yet still takes effect, since Note Shared,
        // tracked after re-enabling, lacks Room.
        client.setEnabled(false);
        client.unregisterSuperProperty("Room");
        client.setEnabled(true);
        client.track(event("Note Shared", "{}"));
        // Note Saved was tracked while Room was registered, so it keeps Room even though it is
        // flushed after the removal.
        assertEquals("B12", flushAndAwait("Note Saved").getString("Room"));
        assertFalse(flushAndAwait("Note Shared").has("Room"));
    }

    @Test
    public void accountIsRawWithTheProxyUntilTheUserComesToTheForeground() throws Exception {
        client.track(event("Before Switch", "{}"));
        assertEquals("alice@school.edu", flushAndAwait("Before Switch").getString("distinct_id"));

        // After the foreground-user broadcast, events drop the account property and use the raw
        // serial as distinct_id, because the proxy is on.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        // Runs the main looper half a second ahead so that the broadcast's work has finished
        // before the next track.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        client.track(event("After Switch", "{}"));
        JSONObject properties = flushAndAwait("After Switch");
        assertFalse(properties.has("SMART Account"));
        assertEquals(TestBoard.SERIAL, properties.getString("distinct_id"));
    }

    @Test
    public void bootCompleteReportsFirmwareAndPanel() throws Exception {
        // Boot Complete comes from delayed work. Thirty seconds on the main looper make it due,
        // and it still needs a flush to be sent.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        JSONObject properties = flushAndAwait("Boot Complete");
        assertEquals("T2.1", properties.getString("Touch FW Version"));
        // Each expected value follows from the settings and system properties that
        // TestBoard.setValues writes.
        assertEquals("N/A", properties.getString("Scaler OS Version"));
        assertEquals("M7", properties.getString("MCU FW Version"));
        assertEquals(123405, properties.getInt("Panel Part Number"));
        assertEquals("GX165", properties.getString("Panel Model Name"));
        assertEquals("65", properties.getString("Panel Size"));
        assertFalse(properties.has("Panel Codename"));
        assertEquals("undefined", properties.getString("Widevine Level"));
        // Besides the event, a people update reaches /engage whose $unset holds exactly Touch FW
        // Version.
        TestBoard.await(() -> dataProxy.received("/engage"),
                record -> "[\"Touch FW Version\"]".equals(String.valueOf(record.optJSONArray("$unset"))));
    }

    @Test
    public void mixpanelEndpointsPointAtTheProxy() throws Exception {
        MPConfig config = MPConfig.getInstance(app);
        // Every Mixpanel endpoint is rewritten onto the region proxy URL, and the events endpoint
        // carries an empty ip query parameter.
        assertEquals(dataProxy.url() + "/track?ip=", config.getEventsEndpoint());
        assertEquals(dataProxy.url() + "/engage", config.getPeopleEndpoint());
        assertEquals(dataProxy.url() + "/groups", config.getGroupsEndpoint());
        assertEquals(dataProxy.url() + "/decide", config.getDecideEndpoint());
        client.track(event("Proxied", "{}"));
        flushAndAwait("Proxied");
    }
}
