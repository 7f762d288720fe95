package cn.sybedor.android.kss;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IActionService$Stub$Proxy implements IActionService {
    private IBinder mRemote;

    IActionService$Stub$Proxy(IBinder binder) {
        this.mRemote = binder;
    }

    public IBinder asBinder() {
        return this.mRemote;
    }

    public int bindAccount(String first, String second, String third, ICallback callback)
            throws RemoteException {
        // Parcels come from a shared pool. They are recycled in finally, so neither is held past
        // the call, even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            // The token lets the receiving stub's enforceInterface reject a parcel meant for
            // another interface.
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            _data.writeString(third);
            IBinder callbackBinder;

            // A null callback goes out as a null binder, and the stub's asInterface turns it back
            // into null.
            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 9 must stay paired with the bindAccount case in the stub. Flags 0 makes the
            // call wait for the reply.
            this.mRemote.transact(9, _data, _reply, 0);
            // Rethrows any exception the service reported. The result int may be read only after
            // this, because the stub writes the exception marker first.
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public boolean cancelAction(int actionId) throws RemoteException {
        boolean _result = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeInt(actionId);
            // Code 10 pairs with the cancelAction case in the stub.
            this.mRemote.transact(10, _data, _reply, 0);
            _reply.readException();
            // The boolean travels as an int: any nonzero value means true, and zero leaves false.
            _result = _reply.readInt() != 0?true:_result;
            return _result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int checkin(String first, ICallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            IBinder callbackBinder;

            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 6 pairs with the checkin case in the stub.
            this.mRemote.transact(6, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int copy(String first, String second, String third, ICallback callback)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            _data.writeString(third);
            IBinder callbackBinder;

            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 2 pairs with the copy case in the stub.
            this.mRemote.transact(2, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int delete(String first, String second, ICallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            IBinder callbackBinder;

            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 1 pairs with the delete case in the stub.
            this.mRemote.transact(1, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int documentView(String first, String second, String third, String fourth, ICallback callback, IProgressListener listener) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            _data.writeString(third);
            _data.writeString(fourth);
            IBinder binder;

            if (callback != null) {
                binder = callback.asBinder();
            } else {
                binder = null;
            }

            // The callback binder must precede the listener binder, because the stub reads them in
            // this order. Swapping them would hand each object to the wrong parameter.
            _data.writeStrongBinder(binder);
            if (listener != null) {
                binder = listener.asBinder();
            } else {
                binder = null;
            }

            _data.writeStrongBinder(binder);
            // Code 4 pairs with the documentView case in the stub.
            this.mRemote.transact(4, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public String getInterfaceDescriptor() {
        return "cn.sybedor.android.kss.IActionService";
    }

    public int mkdirs(String first, String second, ICallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            IBinder callbackBinder;

            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 5 pairs with the mkdirs case in the stub.
            this.mRemote.transact(5, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int move(String first, String second, String third, ICallback callback)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            _data.writeString(third);
            IBinder callbackBinder;

            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 3 pairs with the move case in the stub.
            this.mRemote.transact(3, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int shareLink(String first, String second, String third, String fourth, ICallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            _data.writeString(third);
            _data.writeString(fourth);
            IBinder binder;

            if (callback != null) {
                binder = callback.asBinder();
            } else {
                binder = null;
            }

            _data.writeStrongBinder(binder);
            // Code 8 pairs with the shareLink case in the stub.
            this.mRemote.transact(8, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public int shareTo(String first, String second, String third, ICallback callback)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
            _data.writeString(first);
            _data.writeString(second);
            _data.writeString(third);
            IBinder callbackBinder;

            if (callback != null) {
                callbackBinder = callback.asBinder();
            } else {
                callbackBinder = null;
            }

            _data.writeStrongBinder(callbackBinder);
            // Code 7 pairs with the shareTo case in the stub.
            this.mRemote.transact(7, _data, _reply, 0);
            _reply.readException();
            int result = _reply.readInt();
            return result;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
