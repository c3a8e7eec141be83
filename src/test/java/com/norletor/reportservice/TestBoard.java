/*
 * Shared helpers through which the tests drive the app under Robolectric. setValues must run
 * first, because it writes the settings, system properties and serial that boot and the services
 * read. boot then replays start-up: the boot broadcast, the singleton created as the owner user,
 * the personalization system service, the proxy created under the chosen user, and a bound client.
 * event builds the bundles that clients send. idle and await move the main looper and poll for
 * results, and stored reads back what Mixpanel wrote to its local database.
 */
package com.norletor.reportservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ISMARTPersonalizationService;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.providers.smartsettings.SmartSettingsProvider;
import com.norletor.commonframework.metrics.IAnalyticsService;
import com.norletor.reportservice.system.ReportProxyService;
import com.norletor.reportservice.system.ReportSingletonService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Android's and the board's part under Robolectric: the board's values, the services that the app
 * starts, the personalization system service, a client of the proxy, and waiting for Mixpanel.
 */
public final class TestBoard {
    public static final String SERIAL = "SN0000";
    /** SHA-256 of SERIAL, whose first hex digit is 0. */
    public static final String HASHED_SERIAL = "083c86def73d9b86d86a225480bd931ba2a6767aa6b04399bfa31c91d79b1f29";

    /** Sets the board's values as a device has them; the Mixpanel proxy is on when proxyUrl is not null. */
    public static void setValues(Context context, String proxyUrl) {
        ContentResolver resolver = context.getContentResolver();
        // A value of 1 lets BootReceiver start the services on ACTION_BOOT_COMPLETED.
        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        // Both sharing and a non-empty token are needed before the singleton sets up, as SetupTest
        // checks.
        Settings.Global.putInt(resolver, "share_data_usage", 1);
        Settings.Global.putString(resolver, "mixpanel_token", "board-token");
        Settings.Global.putString(resolver, "module_type", "Education");
        Settings.Global.putInt(resolver, "no_iq_enabled", 1);
        Settings.Global.putString(resolver, "update_channel", "ALPHA");
        Settings.Global.putInt(resolver, "part_number_hw_rev", 123405);
        Settings.Global.putString(resolver, "firmware_versions", "1=T2.1;2=;4=M7;9=X1");
        Settings.Global.putString(resolver, "panel_model", "7000");
        // When proxyUrl is null, neither setting is written here, and the tests then read records
        // from Mixpanel's local store with stored().
        if (proxyUrl != null) {
            Settings.Global.putInt(resolver, "beta_feature_mixpanel_proxy", 1);
            Settings.Global.putString(resolver, "region_url_dp-proxy", proxyUrl);
        }
        ShadowBuild.setSerial(SERIAL);
        ShadowSystemProperties.override("ro.smart.build.version", "4.2.0");
        ShadowSystemProperties.override("ro.sys.panel.model", "GX165");
        ShadowSystemProperties.override("ro.sys.panel.size", "65");
        Robolectric.setupContentProvider(SmartSettingsProvider.class, "com.android.providers.smartsettings");
    }

    /**
     * Boots the app, creates the services that it started (the singleton as owner), runs the proxy
     * as the given user, whose SMART user name the personalization service gives, and binds a
     * client to the proxy.
     */
    public static IAnalyticsService boot(Application app, int userId, String smartUserName) {
        ShadowApplication shadowApp = shadowOf(app);
        // Earlier start requests are cleared so that the next two popped intents are the ones this
        // boot makes.
        shadowApp.clearStartedServices();
        // The broadcast and the singleton run as user 0; StartTest shows the singleton throws
        // under another user.
        runAs(0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the boot broadcast, which runs on the main looper.
        idle();
        // BootReceiver starts the singleton first and the proxy second, so the pops are taken in
        // that order.
        Intent singletonIntent = shadowApp.getNextStartedService();
        Intent proxyIntent = shadowApp.getNextStartedService();
        ReportSingletonService singleton = Robolectric.buildService(ReportSingletonService.class, singletonIntent)
                .create().startCommand(0, 1).get();
        // Any later bindService for the singleton's component receives this binder directly.
        shadowApp.setComponentNameAndServiceForBindService(singletonIntent.getComponent(), singleton.onBind(singletonIntent));
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("SMARTPersonalizationService",
                new ISMARTPersonalizationService.Stub() {
                    @Override
                    public String getCurrentUserName() {
                        // Captured per boot, so each boot can report a different name, or null.
                        return smartUserName;
                    }
                });
        // The uid is switched before the proxy is created so that it sees the requested user; the
        // singleton was already created as user 0.
        runAs(userId);
        ReportProxyService proxy = Robolectric.buildService(ReportProxyService.class, proxyIntent)
                .create().startCommand(0, 1).get();
        shadowApp.setComponentNameAndServiceForBindService(proxyIntent.getComponent(), proxy.onBind(proxyIntent));

        // A one-slot array lets the anonymous connection hand back the binder. The slot stays null
        // until the looper runs onServiceConnected.
        IAnalyticsService[] client = new IAnalyticsService[1];
        app.bindService(new Intent(app, ReportProxyService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client[0] = IAnalyticsService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the posted connection callback; without this step client[0] would still be null.
        idle();
        return client[0];
    }

    /** The process runs as the given user from now on. */
    public static void runAs(int userId) {
        // Keeps the app id and replaces only the user part. For example, user 10 with app id 10050
        // gives 10 × 100000 + 10050 = 1010050.
        ShadowProcess.setUid(UserHandle.getUid(userId, UserHandle.getAppId(Process.myUid())));
    }

    /** A client's event bundle. */
    public static Bundle event(String name, String json) {
        // Tests pass a null name for super-property bundles, where only the JSON is used.
        Bundle bundle = new Bundle();
        bundle.putString("event_name", name);
        bundle.putString("json_to_string", json);
        return bundle;
    }

    /** Runs what is due on the main thread, where the proxy queues its calls. */
    public static void idle() {
        // Runs only the tasks already due at the current clock time. Delayed tasks need
        // ShadowLooper.idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds for a record that the source gives and that matches. */
    public static JSONObject await(Supplier<List<JSONObject>> records, Predicate<JSONObject> match) throws InterruptedException {
        // 100 rounds of 100 ms give the ten seconds. The source is read again each round because
        // records arrive from other threads.
        for (int i = 0; i < 100; i++) {
            for (JSONObject record : records.get()) {
                if (match.test(record)) {
                    return record;
                }
            }
            Thread.sleep(100);
        }
        // Thrown as an AssertionError so that a timeout fails the calling test like a failed
        // assertion.
        throw new AssertionError("nothing arrived that matches");
    }

    public static Predicate<JSONObject> named(String event) {
        // optString never yields null, so a record without an event key simply does not match. A
        // null event name would throw once tested.
        return record -> event.equals(record.optString("event"));
    }

    /** Mixpanel's own store: a JSON record in column data of each row of a table ("events", "people"). */
    public static List<JSONObject> stored(Context context, String table) {
        List<JSONObject> records = new ArrayList<>();
        // Rows are ordered by _id, so CacheTest can compare the order in which events were stored.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query(table, new String[] {"data"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                records.add(new JSONObject(cursor.getString(0)));
            }
        } catch (SQLiteException | JSONException e) {
            // not stored yet
        }
        // A missing database or table gives an empty list, and a bad record ends the read with the
        // rows so far. await treats either case as a reason to keep waiting.
        return records;
    }
}
