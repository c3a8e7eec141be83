/*
 * Checks the AIDL marshalling of IReportSingletoneService. A recording Stub notes each call it
 * receives, and a client Proxy reaches it only through Parcels, so each method's arguments,
 * including a null Bundle and both boolean values, must survive being written and read. The
 * expected list also fixes the order of the calls.
 */
package com.norletor.reportservice.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IReportSingletoneServiceTest {
    private final List<String> calls = new ArrayList<>();

    private final IReportSingletoneService.Stub service = new IReportSingletoneService.Stub() {
        public void initializeCommonData(Bundle bundle) { calls.add("init " + describe(bundle)); }
        public void track(Bundle bundle) { calls.add("track " + describe(bundle)); }
        public void timeEvent(String eventName) { calls.add("timeEvent " + eventName); }
        public void setEnabled(boolean isEnabled) { calls.add("setEnabled " + isEnabled); }
        public void setTesting() { calls.add("setTesting"); }
        public void flush() { calls.add("flush"); }
        public void registerSuperProperty(Bundle bundle) { calls.add("register " + describe(bundle)); }
        public void unregisterSuperProperty(String name) { calls.add("unregister " + name); }
    };

    /**
     * Renders a bundle from its two keys, or as null, so a bundle that is lost or altered in
     * transit shows up in the recorded text.
     */
    private static String describe(Bundle bundle) {
        return bundle == null ? "null" : bundle.getString("event_name") + "/" + bundle.getString("json_to_string");
    }

    @Test
    public void proxyMarshalsEachCallToTheStub() throws RemoteException {
        // A binder of another process: no local interface, every call goes through a Parcel.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding to transact runs the Stub's own onTransact, which reads the Parcel
                // and calls the matching method.
                return service.transact(code, data, reply, flags);
            }
        };
        // The anonymous Binder never attaches an interface, so asInterface finds no local object
        // and returns the Parcel-based Proxy.
        IReportSingletoneService proxy = IReportSingletoneService.Stub.asInterface(remote);
        assertNotSame(service, proxy);

        Bundle event = new Bundle();
        event.putString("event_name", "Opened");
        event.putString("json_to_string", "{\"a\":1}");
        proxy.initializeCommonData(event);
        // A null bundle must arrive as null, not as an empty bundle.
        proxy.track(null);
        proxy.track(event);
        proxy.timeEvent("Lesson");
        proxy.setEnabled(false);
        proxy.setEnabled(true);
        proxy.setTesting();
        proxy.flush();
        proxy.registerSuperProperty(event);
        proxy.unregisterSuperProperty("Room");

        // Each entry checks that one call arrived exactly once, with its arguments intact and in
        // the order sent.
        assertEquals(List.of("init Opened/{\"a\":1}", "track null", "track Opened/{\"a\":1}", "timeEvent Lesson",
                "setEnabled false", "setEnabled true", "setTesting", "flush", "register Opened/{\"a\":1}",
                "unregister Room"), calls);
    }
}
