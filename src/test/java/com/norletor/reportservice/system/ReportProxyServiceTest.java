/*
 * Checks the proxy service in two ways. At creation, it configures crash reporting from the
 * data-sharing setting, as seen through the messages logged under the Crashlytics tag. Without the
 * Mixpanel proxy, it hashes the account before events are stored; the owner user gets no account,
 * and the hashed serial serves as the identity.
 */
package com.norletor.reportservice.system;

import static com.norletor.reportservice.TestBoard.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.norletor.commonframework.metrics.IAnalyticsService;
import com.norletor.reportservice.TestBoard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReportProxyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Messages under the FirebaseCrashlytics tag, in the order they were logged.
     */
    private static List<String> crashlyticsLog() {
        return ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void crashReportingFollowsShareDataUsage() {
        // The Enterprise module type is expected to appear as the boardConfiguration key with
        // value ENT.
        Settings.Global.putString(app.getContentResolver(), "module_type", "Enterprise");
        Robolectric.buildService(ReportProxyService.class).create();
        List<String> log = crashlyticsLog();
        assertEquals("collection enabled: true", log.get(0));
        // Only the form is checked: 64 lowercase hex digits, the length of a SHA-256 digest
        // written in hex.
        assertTrue(log.get(1), log.get(1).matches("user id: [0-9a-f]{64}"));
        // buildType is Build.TYPE with Build appended, and deviceType is Build.BOARD.
        assertEquals(List.of("key boardConfiguration: ENT", "key buildType: " + Build.TYPE + "Build",
                "key deviceType: " + Build.BOARD), log.subList(2, 5));

        ShadowLog.clear();
        Settings.Global.putInt(app.getContentResolver(), "share_data_usage", 0);
        Robolectric.buildService(ReportProxyService.class).create();
        // With sharing off, only the collection switch is logged: no user id and no keys are set.
        assertEquals(List.of("collection enabled: false"), crashlyticsLog());
    }

    /**
     * The board has no proxy URL, so the record is read from Mixpanel's local events table after
     * the queued track has run.
     */
    private JSONObject trackAs(int userId, String event) throws Exception {
        TestBoard.setValues(app, null);
        IAnalyticsService client = TestBoard.boot(app, userId, "alice@school.edu");
        client.track(TestBoard.event(event, "{}"));
        TestBoard.idle();
        return TestBoard.await(() -> TestBoard.stored(app, "events"), named(event)).getJSONObject("properties");
    }

    @Test
    public void accountIsHashedWithoutTheMixpanelProxy() throws Exception {
        JSONObject properties = trackAs(10, "Signed in");
        // SHA-256 of "alice@school.edu"
        String hash = "c23dc066242610b52113e4d31e1aeafaef0141810abbf1ab6921000d7da34b9d";
        // Without the proxy, the account name is replaced by its hash, both as the account
        // property and as distinct_id.
        assertEquals(hash, properties.getString("SMART Account"));
        assertEquals(hash, properties.getString("distinct_id"));
    }

    @Test
    public void defaultUserHasNoAccount() throws Exception {
        // User 0 gets no account property even though the personalization service returns a name,
        // and distinct_id falls back to the hashed serial.
        JSONObject properties = trackAs(0, "Opened");
        assertFalse(properties.has("SMART Account"));
        assertEquals(TestBoard.HASHED_SERIAL, properties.getString("distinct_id"));
    }
}
