package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener-side base class. A subclass implements onAuthExpired, and onTransact dispatches code 1
 * to it.
 */
public abstract class IAuthExpiredListener$Stub extends Binder implements IAuthExpiredListener {
    private static final String DESCRIPTOR = "cn.sybedor.android.kss.IAuthExpiredListener";

    public IAuthExpiredListener$Stub() {
        this.attachInterface(this, "cn.sybedor.android.kss.IAuthExpiredListener");
    }

    /**
     * Same resolution as IActionService$Stub.asInterface: null stays null, a same-process object
     * is returned directly, and anything else is wrapped in a proxy.
     */
    public static IAuthExpiredListener asInterface(IBinder binder) {
        IAuthExpiredListener _result;
        if (binder == null) {
            _result = null;
        } else {
            IInterface iin = binder.queryLocalInterface("cn.sybedor.android.kss.IAuthExpiredListener");
            if (iin != null && iin instanceof IAuthExpiredListener) {
                _result = (IAuthExpiredListener)iin;
            } else {
                _result = new IAuthExpiredListener$Stub$Proxy(binder);
            }
        }

        return _result;
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean _result = true;
        switch(code) {
            // Nothing is written to reply, because the proxy sends this one-way with a null reply
            // parcel.
            case 1:
                data.enforceInterface("cn.sybedor.android.kss.IAuthExpiredListener");
                String value = data.readString();
                this.onAuthExpired(value);
                break;
            // Answers a descriptor query with the interface name, without reading a token.
            case 1598968902:
                reply.writeString("cn.sybedor.android.kss.IAuthExpiredListener");
                break;
            default:
                _result = super.onTransact(code, data, reply, flags);
        }

        return _result;
    }
}
