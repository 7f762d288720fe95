/*
 * Lets a client read and change the push service's Wi-Fi-only switch through two blocking binder
 * calls: transaction 1 sets it, 2 returns it. The Proxy writes the interface token and any
 * argument, then waits in transact for the Stub's reply. It then calls readException, so an
 * exception thrown in the service is rethrown on the caller's side before any result is read.
 * Stub.onTransact mirrors this order and carries booleans as ints, nonzero meaning true.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the push service: whether pushes are taken only on Wi-Fi.
 */
public interface IPushService extends IInterface {
    public void setOnlyUseWifi(boolean only) throws RemoteException;

    public boolean isOnlyUseWifi() throws RemoteException;

    public static abstract class Stub extends Binder implements IPushService {
        private static final String DESCRIPTOR = "cn.sybedor.android.kss.IPushService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPushService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPushService) {
                return (IPushService) iin;
            }
            return new IPushService.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    this.setOnlyUseWifi(data.readInt() != 0);
                    // The status header must be written before any result, because the Proxy's
                    // readException expects it first; for this void call it is the whole reply.
                    reply.writeNoException();
                    return true;
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean only = this.isOnlyUseWifi();
                    reply.writeNoException();
                    // Written after writeNoException so it sits where the Proxy's readInt looks
                    // for it; true travels as 1.
                    reply.writeInt(only ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IPushService {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void setOnlyUseWifi(boolean only) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(only ? 1 : 0);
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Without this, an exception thrown by setOnlyUseWifi in the service would
                    // pass unseen by the caller.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, also when transact throws
                    // RemoteException; neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isOnlyUseWifi() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // The answer is read only after readException, matching the Stub's order of
                    // status, then value.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
