package cn.sybedor.android.kss;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IAuthExpiredListener$Stub$Proxy implements IAuthExpiredListener {
    private IBinder mRemote;

    IAuthExpiredListener$Stub$Proxy(IBinder binder) {
        this.mRemote = binder;
    }

    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "cn.sybedor.android.kss.IAuthExpiredListener";
    }

    /**
     * Returns without waiting for the listener. Failures inside onAuthExpired never reach this
     * caller, so no readException follows.
     */
    public void onAuthExpired(String value) throws RemoteException {
        Parcel _data = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IAuthExpiredListener");
            _data.writeString(value);
            // one-way call: no reply parcel
            this.mRemote.transact(1, _data, (Parcel)null, 1);
        } finally {
            _data.recycle();
        }

    }
}
