package bratania.android.wake_lock_service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

/**
 * Listens to {@link WakeLockService} events.
 */
public interface IWakeLockServiceEventListener extends IInterface {

  /** Abstract stub. */
  public static abstract class Stub extends Binder implements IWakeLockServiceEventListener {
    /**
     * The proxy writes this descriptor and the stub enforces it, so both sides must use the
     * identical string.
     */
    private static final String DESCRIPTOR = "bratania.android.wake_lock_service.IWakeLockServiceEventListener";

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an
     * bratania.android.wake_lock_service.IWakeLockServiceEventListener
     * interface, generating a proxy if needed.
     */
    public static bratania.android.wake_lock_service.IWakeLockServiceEventListener asInterface(
        android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // Within the same process the local object is returned directly, so calls skip parceling.
      android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof bratania.android.wake_lock_service.IWakeLockServiceEventListener))) {
        return ((bratania.android.wake_lock_service.IWakeLockServiceEventListener) iin);
      }
      return new bratania.android.wake_lock_service.IWakeLockServiceEventListener.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onStateChanged: {
          // enforceInterface rejects a parcel whose interface token does not match DESCRIPTOR.
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          this.onStateChanged(_arg0);
          return true;
        }
        case TRANSACTION_onMessage: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          android.os.Bundle _arg1;
          // A leading int flags the Bundle: 1 means a Bundle follows and 0 means null. This must
          // mirror the proxy's write order.
          if ((0 != data.readInt())) {
            _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.onMessage(_arg0, _arg1);
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements bratania.android.wake_lock_service.IWakeLockServiceEventListener {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      /**
       * This method is called when {@link WakeLockService} changes its state.
       * 
       * @param newState
       *          the new state.
       */
      @Override
      public void onStateChanged(int newState) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(newState);
          // FLAG_ONEWAY returns without waiting and passes no reply parcel, so exceptions thrown
          // by the listener are not reported back to the caller.
          mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * This method is called when {@link WakeLockService} posts a message.
       * 
       * @param msgId
       *          the message ID.
       * @param msg
       *          the message.
       */
      @Override
      public void onMessage(int msgId, Bundle msg)
          throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(msgId);
          // The presence flag must come before the Bundle so the stub can read null back.
          if (msg != null) {
            _data.writeInt(1);
            msg.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }

    /**
     * Both sides must agree on these codes. Swapping the offsets would route onMessage parcels to
     * onStateChanged.
     */
    static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }

  /**
   * This method is called when {@link WakeLockService} changes its state.
   * 
   * @param newState
   *          the new state.
   */
  public void onStateChanged(int newState) throws android.os.RemoteException;

  /**
   * This method is called when {@link WakeLockService} posts a message.
   * 
   * @param msgId
   *          the message ID.
   * @param msg
   *          the message.
   */
  public void onMessage(int msgId, Bundle msg) throws android.os.RemoteException;

}
