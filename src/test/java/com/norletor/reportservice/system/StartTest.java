/*
 * Checks how the app starts. BootReceiver starts both services on setup completion, but on boot
 * only once user_setup_complete is set. The crash request receiver logs only for its own action.
 * The singleton service throws under a non-owner user, both when it is started and when it is
 * created.
 */
package com.norletor.reportservice.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.norletor.reportservice.TestBoard;
import com.norletor.reportservice.utils.CrashRequestReceiver;
import com.norletor.reportservice.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertStartsBothServices(Intent broadcast) {
        app.sendBroadcast(broadcast);
        TestBoard.idle();
        // Start requests are popped in order, so the singleton must have been started before the
        // proxy.
        assertEquals(ReportSingletonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ReportProxyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServicesOnlyAfterSetup() {
        // setValues is not called here, so user_setup_complete is unset and boot starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestBoard.idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The setup-completed action starts the services without reading the setting.
        assertStartsBothServices(new Intent(Utils.SETUP_COMPLETED_INTENT));
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        assertStartsBothServices(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void crashRequestCrashesTheVmAndOtherActionsDoNot() {
        // Sent explicitly to the receiver with a different action; it must log nothing.
        app.sendBroadcast(new Intent("com.norletor.reportservice.other").setClass(app, CrashRequestReceiver.class));
        TestBoard.idle();
        assertEquals(0, ShadowLog.getLogsForTag("com.norletor.reportservice").size());

        app.sendBroadcast(new Intent("com.norletor.reportservice.please_crash"));
        TestBoard.idle();
        // The crash request is observed through the first line it logs under the app's tag.
        assertEquals("Force native crash!", ShadowLog.getLogsForTag("com.norletor.reportservice").get(0).msg);
    }

    @Test
    public void singletonRunsOnlyAsOwner() {
        // Created under the default uid, so onCreate succeeds here.
        ServiceController<ReportSingletonService> owner = Robolectric.buildService(ReportSingletonService.class).create();
        TestBoard.runAs(10);

        // After switching to user 10, both a start command on the existing instance and the
        // creation of a new one throw.
        assertThrows(RuntimeException.class, () -> owner.startCommand(0, 1));
        assertThrows(RuntimeException.class, () -> Robolectric.buildService(ReportSingletonService.class).create());
    }
}
