/*
 * Reports the progress of a running action from the service to a listener over binder, without
 * making the sender wait. Proxy.processing writes the interface token, then current and total as
 * two longs, and sends transaction 1 one-way. Stub.onTransact checks the token and reads the longs
 * back in that order before calling processing. In the same process, asInterface returns the Stub
 * itself, so calls skip the parcel.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress of a running action (bytes done, total), delivered one-way.
 */
public interface IProgressListener extends IInterface {
    public void processing(long current, long total) throws RemoteException;

    public static abstract class Stub extends Binder implements IProgressListener {
        private static final String DESCRIPTOR = "cn.sybedor.android.kss.IProgressListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProgressListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IProgressListener) {
                return (IProgressListener) iin;
            }
            return new IProgressListener.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, so the first readLong becomes current
                    // and the second total, matching the Proxy's write order.
                    this.processing(data.readLong(), data.readLong());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IProgressListener {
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

            public void processing(long current, long total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(current);
                    _data.writeLong(total);
                    // One-way with no reply parcel: transact returns at once, and exceptions
                    // thrown by the listener do not come back to this caller.
                    this.mRemote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled even when transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
