// Stand-in for the maker's library interface com.norletor.commonframework.metrics.IAnalyticsService,
// the binder interface that analytics clients call. Local binders only.
package com.norletor.commonframework.metrics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAnalyticsService extends IInterface {
    void initializeCommonData(Bundle common) throws RemoteException;

    void track(Bundle event) throws RemoteException;

    void timeEvent(String eventName) throws RemoteException;

    void setEnabled(boolean isEnabled) throws RemoteException;

    void setTesting() throws RemoteException;

    void flush() throws RemoteException;

    void registerSuperProperty(Bundle superProperty) throws RemoteException;

    void unregisterSuperProperty(String superPropertyName) throws RemoteException;

    abstract class Stub extends Binder implements IAnalyticsService {
        private static final String DESCRIPTOR = "com.norletor.commonframework.metrics.IAnalyticsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAnalyticsService asInterface(IBinder binder) {
            return binder == null ? null : (IAnalyticsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
