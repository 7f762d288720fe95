/*
 * Delivers a single string to a listener when authorization expires, through Binder so that the
 * listener can live in another process. A sender obtains the listener with Stub.asInterface. A
 * remote listener is reached through a Proxy that sends code 1 with FLAG_ONEWAY and does not wait.
 * Stub.onTransact reads the string back and calls onAuthExpired on the local implementation.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthExpiredListener extends IInterface {
    public void onAuthExpired(String value) throws RemoteException;

    /**
     * Listener implementations extend this class. The one method is invoked from onTransact on
     * code 1.
     */
    public static abstract class Stub extends Binder implements IAuthExpiredListener {
        private static final String DESCRIPTOR = "cn.sybedor.android.kss.IAuthExpiredListener";

        public Stub() {
            this.attachInterface(this, "cn.sybedor.android.kss.IAuthExpiredListener");
        }

        /**
         * Same resolution as IActionService.Stub.asInterface: null stays null, a same-process object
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
                    _result = new IAuthExpiredListener.Stub.Proxy(binder);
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
                case 1:
                    // No reply is written for code 1, since the Proxy sends it one-way. The value
                    // read can be null if the sender passed null.
                    data.enforceInterface("cn.sybedor.android.kss.IAuthExpiredListener");
                    String value = data.readString();
                    this.onAuthExpired(value);
                    break;
                // Answers Binder's descriptor query so a client can check which interface this
                // binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.sybedor.android.kss.IAuthExpiredListener");
                    break;
                default:
                    _result = super.onTransact(code, data, reply, flags);
            }

            return _result;
        }

        /**
         * Calls return once the transaction is dispatched, so exceptions thrown by the remote
         * onAuthExpired do not reach the sender.
         */
        static class Proxy implements IAuthExpiredListener {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "cn.sybedor.android.kss.IAuthExpiredListener";
            }

            public void onAuthExpired(String value) throws RemoteException {
                // Only a request parcel is needed. It is recycled in finally even if transact
                // throws.
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IAuthExpiredListener");
                    _data.writeString(value);
                    // one-way call: no reply parcel
                    this.mRemote.transact(1, _data, (Parcel)null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
