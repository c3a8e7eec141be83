/*
 * Checks that the singleton sets up its shared Mixpanel data only when data sharing is allowed and
 * the token is not empty, booting again after each settings change. Once it is set up, events
 * carry the hashed serial and the channel, firmware and hardware values, and board settings are
 * written to the people profile.
 */
package com.norletor.reportservice;

import static com.norletor.reportservice.TestBoard.event;
import static com.norletor.reportservice.TestBoard.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.norletor.commonframework.metrics.IAnalyticsService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setUpWaitsForSharingAndTokenThenRegistersTheBoard() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        TestBoard.setValues(app, null);
        Settings.Global.putInt(resolver, "share_data_usage", 0);
        TestBoard.boot(app, 0, null);
        // isCommonDataInitialized is static state in MixpanelManager. It stays false while
        // share_data_usage is 0, even though boot completes.
        assertFalse(MixpanelManager.isCommonDataInitialized.get());
        Settings.Global.putInt(resolver, "share_data_usage", 1);
        // An empty token counts as missing, so setup still waits after this boot.
        Settings.Global.putString(resolver, "mixpanel_token", "");
        TestBoard.boot(app, 0, null);
        assertFalse(MixpanelManager.isCommonDataInitialized.get());

        Settings.Global.putString(resolver, "mixpanel_token", "board-token");
        // The third boot is the first with both conditions met; its client is the one used below.
        IAnalyticsService client = TestBoard.boot(app, 0, null);
        client.track(event("Ready", "{}"));
        TestBoard.idle();
        JSONObject properties = TestBoard.await(() -> TestBoard.stored(app, "events"), named("Ready"))
                .getJSONObject("properties");
        assertEquals(TestBoard.HASHED_SERIAL, properties.getString("distinct_id"));
        assertEquals(TestBoard.HASHED_SERIAL, properties.getString("Device Serial Number"));
        // update_channel ALPHA is expected as Developer, and the build version property as
        // Firmware Version.
        assertEquals("Developer", properties.getString("Update Channel"));
        assertEquals("4.2.0", properties.getString("Firmware Version"));
        // part_number_hw_rev 123405 from setValues is expected to split into part number 1234 and
        // revision 05.
        assertEquals(1234, properties.getInt("HW_Part_Number"));
        assertEquals("05", properties.getString("HW_Revision"));

        // List.toString joins each record's compact JSON, so key-value pairs are matched as text
        // without spaces, whichever people record holds them.
        String people = TestBoard.stored(app, "people").toString();
        for (String set : List.of("\"Board Configuration\":\"EDU\"", "\"Board No IQ\":false", "\"No IQ Enabled\":true",
                "\"Update Channel\":\"Developer\"", "\"Firmware Version\":\"4.2.0\"")) {
            assertTrue(set, people.contains(set));
        }
    }
}
