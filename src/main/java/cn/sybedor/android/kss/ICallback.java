/*
 * Carries the Result of a service call back to its caller over binder, one-way so the service
 * never waits. asInterface gives the service one of two objects. When caller and service share a
 * process, it is the Stub itself, and done runs directly on the calling thread. Otherwise it is a
 * Proxy around the remote binder. Proxy.done writes the interface token, a presence flag and the
 * Result, then sends transaction 1. Stub.onTransact checks the token and reads them back in the
 * same order before calling the subclass's done.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Result of a service call, delivered one-way; the Result may be null.
 */
public interface ICallback extends IInterface {
    public void done(Result result) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "cn.sybedor.android.kss.ICallback";

        /**
         * Registering the descriptor is what lets queryLocalInterface in asInterface return this
         * very object inside the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallback) {
                return (ICallback) iin;
            }
            return new ICallback.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws SecurityException when the token written by writeInterfaceToken names
                    // another interface, so no field is read.
                    data.enforceInterface(DESCRIPTOR);
                    // 1 marks a Result that follows, 0 a null one.
                    this.done(data.readInt() != 0 ? (Result) Result.CREATOR.createFromParcel(data) : null);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements ICallback {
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

            public void done(Result result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // one-way call: no reply parcel
                    this.mRemote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so a failing transact still returns the parcel to the
                    // pool.
                    _data.recycle();
                }
            }
        }
    }
}
