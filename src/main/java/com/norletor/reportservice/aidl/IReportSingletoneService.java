/*
 * Defines a Binder IPC interface for a report service with eight void methods taking bundles,
 * strings, a flag or nothing, plus the Stub and Proxy that marshal them. A caller wraps a service
 * IBinder with Stub.asInterface, which returns the local object in the same process or a Proxy
 * otherwise. Each Proxy method writes the interface token and arguments into a Parcel, calls
 * transact with that method's code and reads back any reported exception. On the service side,
 * Stub.onTransact checks the token, reads the arguments in the same order and dispatches to the
 * implementation. A process-wide default implementation, which setDefaultImpl stores only once,
 * receives a call when transact returns false.
 */
package com.norletor.reportservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReportSingletoneService extends IInterface {


    /**
     * A null bundle is sent as a 0 flag and arrives as null on the service side.
     */
    void initializeCommonData(Bundle bundle) throws RemoteException;


    /**
     * Like initializeCommonData, a null bundle crosses the boundary as null.
     */
    void track(Bundle bundle) throws RemoteException;


    /**
     * The name travels as a Parcel string, and a null name is written and read back as null.
     */
    void timeEvent(String eventName) throws RemoteException;


    /**
     * Sent as int 1 or 0, and the service treats any nonzero int as true.
     */
    void setEnabled(boolean isEnabled) throws RemoteException;


    void setTesting() throws RemoteException;


    void flush() throws RemoteException;


    void registerSuperProperty(Bundle bundle) throws RemoteException;


    void unregisterSuperProperty(String propertyName) throws RemoteException;

    abstract class Stub extends Binder implements IReportSingletoneService {
        /**
         * Both sides write or enforce this token on every method call, and asInterface looks up
         * the local object by it, so caller and service must use the same value.
         */
        private static final String DESCRIPTOR = "com.norletor.reportservice.aidl.IReportSingletoneService";
        /**
         * Codes follow declaration order. onTransact and each Proxy transact call use these.
         */
        static final int TRANSACTION_initializeCommonData = 1;
        static final int TRANSACTION_track = 2;
        static final int TRANSACTION_timeEvent = 3;
        static final int TRANSACTION_setEnabled = 4;
        static final int TRANSACTION_setTesting = 5;
        static final int TRANSACTION_flush = 6;
        static final int TRANSACTION_registerSuperProperty = 7;
        static final int TRANSACTION_unregisterSuperProperty = 8;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // returns it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns null for a null binder. If the binder is a Stub in this process, the object
         * itself comes back and calls skip parceling; otherwise each call builds a new Proxy
         * around the binder.
         */
        public static IReportSingletoneService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                return iInterface instanceof IReportSingletoneService ? (IReportSingletoneService) iInterface : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The platform's interface query. It answers with the descriptor and needs no
                // interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_initializeCommonData:
                    // enforceInterface throws SecurityException when the incoming token differs
                    // from DESCRIPTOR, so a mismatched caller never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle initializeBundle;
                    // A 0 flag means the caller passed null; any other value means the Bundle's
                    // bytes follow.
                    if (0 != data.readInt()) {
                        initializeBundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        initializeBundle = null;
                    }

                    this.initializeCommonData(initializeBundle);
                    // writeNoException writes the success header that the Proxy's readException
                    // expects.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_track:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle parameters;
                    if (0 != data.readInt()) {
                        parameters = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        parameters = null;
                    }

                    this.track(parameters);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_timeEvent:
                    data.enforceInterface(DESCRIPTOR);
                    this.timeEvent(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int becomes true, matching the Proxy's 1 or 0 encoding.
                    this.setEnabled(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setTesting:
                    data.enforceInterface(DESCRIPTOR);
                    this.setTesting();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_flush:
                    data.enforceInterface(DESCRIPTOR);
                    this.flush();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerSuperProperty:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    if (0 != data.readInt()) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }

                    this.registerSuperProperty(bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterSuperProperty:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterSuperProperty(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 8 and the interface query go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Stores impl only when none is set yet and impl is non-null, returning true. A second
         * call or a null impl leaves the field unchanged and returns false.
         */
        public static boolean setDefaultImpl(IReportSingletoneService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IReportSingletoneService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IReportSingletoneService {
            /**
             * Shared by every Proxy in the process and consulted only when transact returns false.
             */
            public static IReportSingletoneService sDefaultImpl;
            /**
             * Binder of the service; every Proxy method sends its call through this object's
             * transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the token, then 1 followed by the bundle, or just 0 for null, in the order
             * the Stub reads them.
             */
            public void initializeCommonData(Bundle initializeBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (initializeBundle != null) {
                        data.writeInt(1);
                        initializeBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // With flags 0, transact waits for the reply. If it returns false and a
                    // default implementation exists, the same argument goes to that object;
                    // otherwise readException rethrows any exception the service wrote into the
                    // reply.
                    if (!this.mRemote.transact(TRANSACTION_initializeCommonData, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().initializeCommonData(initializeBundle);
                    } else {
                        reply.readException();
                    }
                } finally {
                    // Both parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Same encoding as initializeCommonData: a presence int, then the bundle if it is
             * non-null.
             */
            public void track(Bundle parameters) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (parameters != null) {
                        data.writeInt(1);
                        parameters.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.mRemote.transact(TRANSACTION_track, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().track(parameters);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The event name is the only argument after the token.
             */
            public void timeEvent(String eventName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(eventName);
                    if (!this.mRemote.transact(TRANSACTION_timeEvent, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().timeEvent(eventName);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * true is sent as 1 and false as 0.
             */
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    if (!this.mRemote.transact(TRANSACTION_setEnabled, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setEnabled(enabled);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the interface token, because the method takes no arguments.
             */
            public void setTesting() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_setTesting, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setTesting();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Like setTesting, the parcel carries only the token.
             */
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_flush, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().flush();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Encodes the bundle with the same presence int the Stub checks before reading it.
             */
            public void registerSuperProperty(Bundle parameters) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (parameters != null) {
                        data.writeInt(1);
                        parameters.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!this.mRemote.transact(TRANSACTION_registerSuperProperty, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerSuperProperty(parameters);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * The property name follows the token as a single Parcel string.
             */
            public void unregisterSuperProperty(String propertyName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(propertyName);
                    if (!this.mRemote.transact(TRANSACTION_unregisterSuperProperty, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregisterSuperProperty(propertyName);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }

     /**
      * Implementation with no effect: each method returns without doing anything and asBinder
      * returns null. It can be passed to setDefaultImpl as a fallback.
      */
     class Default implements IReportSingletoneService {

         public void initializeCommonData(Bundle initializeBundle) throws RemoteException {
        }

         public void track(Bundle parameters) throws RemoteException {
        }

         public void timeEvent(String eventName) throws RemoteException {
        }

         public void setEnabled(boolean enabled) throws RemoteException {
        }

         public void setTesting() throws RemoteException {
        }

         public void flush() throws RemoteException {
        }

         public void registerSuperProperty(Bundle parameters) throws RemoteException {
        }

         public void unregisterSuperProperty(String propertyName) throws RemoteException {
        }

         public IBinder asBinder() {
            return null;
        }
    }
}
