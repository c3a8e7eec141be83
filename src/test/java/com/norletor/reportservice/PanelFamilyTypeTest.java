/*
 * Checks that, with the model system property set to HM2K, the people profile gets Panel
 * Family-type 2000 once the main looper has run ten seconds past boot.
 */
package com.norletor.reportservice;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanelFamilyTypeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hm2kBoardIsFamily2000TenSecondsAfterSetUp() throws Exception {
        ShadowSystemProperties.override("ro.smart.model", "HM2K");
        TestBoard.setValues(app, null);
        TestBoard.boot(app, 0, null);
        // Advances the main looper clock ten seconds, so that delayed work posted during boot
        // becomes due and runs.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestBoard.await(() -> TestBoard.stored(app, "people"), record -> record.optJSONObject("$set") != null
                && "2000".equals(record.optJSONObject("$set").optString("Panel Family-type")));
    }
}
