/*
 * Defines the one-way binder callbacks by which WakeLockService tells a registered listener its
 * new state or a message it posted. The service holds a Proxy from asInterface and calls it; the
 * listener's Stub decodes each call in onTransact and runs the matching method in its own process.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listens to {@link WakeLockService} events: its state changes and the messages it posts.
 */
public interface IWakeLockServiceEventListener extends IInterface {

    /** Local-side stub. */
    abstract class Stub extends Binder implements IWakeLockServiceEventListener {

        /**
         * Each proxy call begins with this token, and onTransact checks it before reading the
         * arguments.
         */
        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceEventListener";

        /**
         * Stub and Proxy must agree on these codes; 0 and 1 above FIRST_CALL_TRANSACTION pick the
         * state and message cases.
         */
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Attaches this stub so that asInterface, in the same process, returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /** Casts a binder into this interface, making a proxy if it lives in another process. */
        public static IWakeLockServiceEventListener asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // Only a local stub of this type is returned as is; any other binder gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWakeLockServiceEventListener)
                return (IWakeLockServiceEventListener) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, which registerEventListener's proxy then passes to the
            // service.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Oneway calls have no reply to write, so these cases return without
                    // writeNoException.
                    onStateChanged(data.readInt());
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int says whether a Message follows; 0 gives onMessage a null.
                    onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWakeLockServiceEventListener {

            /**
             * The listener's binder, kept by the service's RemoteCallbackList.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(newState);
                    // FLAG_ONEWAY with a null reply: the service does not wait for the listener
                    // and gets no exception back from it.
                    mRemote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMessage(Message msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag comes before the Message so the stub can tell null from a
                    // message.
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    // Sent one-way like onStateChanged; the parcel is recycled right after the
                    // call is queued.
                    mRemote.transact(TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Called when {@link WakeLockService} changes its state.
     *
     * @param newState the new state, see {@link WakeLockService#getServiceState()}.
     */
    void onStateChanged(int newState) throws RemoteException;

    /**
     * Called when {@link WakeLockService} posts a message.
     *
     * @param msg the message; {@link Message#what} is its ID.
     */
    void onMessage(Message msg) throws RemoteException;

}
