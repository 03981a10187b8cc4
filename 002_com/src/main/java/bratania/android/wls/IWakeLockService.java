/*
 * Defines the binder protocol between a bound WakeLockService and its clients: two ways to
 * register a listener and two ways to read a boolean value. A client passes the binder from onBind
 * to asInterface. In the same process it gets the service's own stub and calls it directly; across
 * processes it gets a Proxy, which writes the descriptor token and the arguments into a Parcel and
 * transacts under a numbered code. On the service side, onTransact checks the token, decodes the
 * arguments for that code, calls the implementation and writes the reply.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a bound {@link WakeLockService}. One descriptor serves both listener forms:
 * this package's {@link IWakeLockServiceEventListener} and
 * {@link bratania.android.wake_lock_service.IWakeLockServiceEventListener}; values are asked by
 * string ID or by integer ID.
 */
public interface IWakeLockService extends IInterface {

    /** Local-side stub. */
    abstract class Stub extends Binder implements IWakeLockService {

        /**
         * Token that each proxy call writes first and each stub case checks; both sides must use
         * the same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockService";

        /**
         * Proxy and stub both pick their switch case from these codes, counted up from
         * FIRST_CALL_TRANSACTION, so renumbering one breaks calls with any peer that keeps the old
         * numbers.
         */
        static final int TRANSACTION_registerEventListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerEventListenerWithBundles = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBooleanValueById = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getBooleanValue = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Attaching itself under the descriptor is what lets queryLocalInterface return this
            // stub when the caller runs in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** Casts a binder into this interface, making a proxy if it lives in another process. */
        public static IWakeLockService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null)
                return null;
            // Non-null only when the binder is a local stub attached under this descriptor; the
            // instanceof check also rules out a local object of another type.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWakeLockService)
                return (IWakeLockService) iin;
            // Any other binder is treated as remote, and every call on it goes through a Parcel.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read the data in the same order the matching Proxy method wrote it.
            switch (code) {
                // Answers the system's request for the interface name without any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerEventListener:
                    // Throws if the parcel does not start with this descriptor's token, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder comes back null from asInterface; WakeLockService's register
                    // then ignores it.
                    registerEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerEventListenerWithBundles:
                    data.enforceInterface(DESCRIPTOR);
                    // Same payload as the case above, but the binder is wrapped as the
                    // Bundle-based listener type, which changes how WakeLockService later delivers
                    // messages to it.
                    registerEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener.Stub
                                                  .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBooleanValueById:
                    data.enforceInterface(DESCRIPTOR);
                    // The int form and the String form differ only in code and argument type; both
                    // reply with a boolean.
                    boolean byId = getBooleanValue(data.readInt());
                    reply.writeNoException();
                    // A boolean travels as an int, 1 or 0, after the no-exception marker, matching
                    // the proxy's readException and then readInt.
                    reply.writeInt(byId ? 1 : 0);
                    return true;
                case TRANSACTION_getBooleanValue:
                    data.enforceInterface(DESCRIPTOR);
                    boolean value = getBooleanValue(data.readString());
                    reply.writeNoException();
                    reply.writeInt(value ? 1 : 0);
                    return true;
                default:
                    // Unknown codes go to Binder, which reports them as unhandled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWakeLockService {

            /**
             * The remote service's binder; each call transacts on it synchronously, since flags
             * are 0.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Shared by both registration forms; only the transaction code tells the stub which
             * listener type to rebuild.
             */
            private void register(int code, IInterface listener) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, not as an error.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows here any exception that the service's stub wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
                register(TRANSACTION_registerEventListener, listener);
            }

            @Override
            public void registerEventListener(
                    bratania.android.wake_lock_service.IWakeLockServiceEventListener listener) throws RemoteException {
                register(TRANSACTION_registerEventListenerWithBundles, listener);
            }

            @Override
            public boolean getBooleanValue(int id) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    mRemote.transact(TRANSACTION_getBooleanValueById, data, reply, 0);
                    reply.readException();
                    // Any non-zero int is true, the inverse of the stub's 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getBooleanValue(String id) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null id is written as a null string, and the stub reads it back as null.
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_getBooleanValue, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** Registers a listener; it is told the current state at once, then every change and message. */
    void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    /** Registers a listener that takes messages as an ID and a {@link android.os.Bundle}. */
    void registerEventListener(bratania.android.wake_lock_service.IWakeLockServiceEventListener listener)
            throws RemoteException;

    /** Gets a boolean value of the service by integer ID. */
    boolean getBooleanValue(int id) throws RemoteException;

    /** Gets a boolean value of the service by string ID. */
    boolean getBooleanValue(String id) throws RemoteException;

}
