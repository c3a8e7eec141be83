package com.norletor.reportservice;

import static com.norletor.reportservice.TestBoard.event;
import static com.norletor.reportservice.TestBoard.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.norletor.commonframework.metrics.IAnalyticsService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setUpWaitsForSharingAndTokenThenRegistersTheBoard() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        TestBoard.setValues(app, null);
        Settings.Global.putInt(resolver, "share_data_usage", 0);
        TestBoard.boot(app, 0, null);
        assertFalse(MixpanelManager.isCommonDataInitialized.get());
        Settings.Global.putInt(resolver, "share_data_usage", 1);
        Settings.Global.putString(resolver, "mixpanel_token", "");
        TestBoard.boot(app, 0, null);
        assertFalse(MixpanelManager.isCommonDataInitialized.get());

        Settings.Global.putString(resolver, "mixpanel_token", "board-token");
        IAnalyticsService client = TestBoard.boot(app, 0, null);
        client.track(event("Ready", "{}"));
        TestBoard.idle();
        JSONObject properties = TestBoard.await(() -> TestBoard.stored(app, "events"), named("Ready"))
                .getJSONObject("properties");
        assertEquals(TestBoard.HASHED_SERIAL, properties.getString("distinct_id"));
        assertEquals(TestBoard.HASHED_SERIAL, properties.getString("Device Serial Number"));
        assertEquals("Developer", properties.getString("Update Channel"));
        assertEquals("4.2.0", properties.getString("Firmware Version"));
        assertEquals(1234, properties.getInt("HW_Part_Number"));
        assertEquals("05", properties.getString("HW_Revision"));

        JSONObject people = new JSONObject();
        for (JSONObject record : TestBoard.stored(app, "people")) {
            JSONObject set = record.optJSONObject("$set");
            for (Iterator<String> keys = set == null ? null : set.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                people.put(key, set.get(key));
            }
        }
        assertEquals("EDU", people.getString("Board Configuration"));
        assertFalse(people.getBoolean("Board No IQ"));
        assertEquals(true, people.getBoolean("No IQ Enabled"));
        assertEquals("Developer", people.getString("Update Channel"));
        assertEquals("4.2.0", people.getString("Firmware Version"));
    }
}
