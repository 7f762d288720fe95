/*
 * Carries requests for file and account operations from a client to a service, possibly in another
 * process, over Android's Binder. A caller turns a binder into an IActionService with
 * Stub.asInterface. If the binder is remote this gives a Proxy, which writes the interface token,
 * the arguments and any callback binders into a Parcel and sends them under a numeric code. On the
 * service side, a subclass of Stub gets the parcel in onTransact, reads the same fields in the
 * same order, calls its own implementation and writes back an exception marker and an int. The
 * codes, the token and the field order must match exactly on both sides, or a call reaches the
 * wrong method or reads misaligned data.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method except cancelAction returns an int chosen by the implementation, which the Proxy
 * hands back unchanged. cancelAction reports a boolean. Every method can throw RemoteException
 * when the binder transaction fails.
 */
public interface IActionService extends IInterface {
    public int bindAccount(String account, String email, String captcha, ICallback callback) throws RemoteException;

    public boolean cancelAction(int actionId) throws RemoteException;

    public int checkin(String account, ICallback callback) throws RemoteException;

    public int copy(String account, String from, String to, ICallback callback) throws RemoteException;

    public int delete(String account, String path, ICallback callback) throws RemoteException;

    /**
     * The only method with two binder arguments: a result callback and a progress listener. They
     * travel in that order.
     */
    public int documentView(String account, String type, String client, String from, ICallback callback, IProgressListener listener) throws RemoteException;

    public int mkdirs(String account, String path, ICallback callback) throws RemoteException;

    public int move(String account, String from, String to, ICallback callback) throws RemoteException;

    public int shareLink(String account, String from, String shareName, String accessCode, ICallback callback) throws RemoteException;

    public int shareTo(String account, String from, String to, ICallback callback) throws RemoteException;

    /**
     * Base class for the service-side implementation. A subclass supplies the ten operations, and
     * Stub turns incoming transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements IActionService {
        private static final String DESCRIPTOR = "cn.sybedor.android.kss.IActionService";

        public Stub() {
            // Registers this object under the descriptor. queryLocalInterface then returns this
            // object inside the same process, which lets asInterface skip parceling entirely.
            this.attachInterface(this, "cn.sybedor.android.kss.IActionService");
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder lives in this
         * process and implements the interface. In every other case it wraps the binder in a Proxy
         * that marshals each call.
         */
        public static IActionService asInterface(IBinder binder) {
            IActionService _result;
            if (binder == null) {
                _result = null;
            } else {
                // Gives a non-null result only for a binder whose Stub attached this descriptor in
                // the current process. A binder from another process yields null here.
                IInterface iin = binder.queryLocalInterface("cn.sybedor.android.kss.IActionService");
                if (iin != null && iin instanceof IActionService) {
                    _result = (IActionService)iin;
                } else {
                    _result = new IActionService.Stub.Proxy(binder);
                }
            }

            return _result;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches by code: 1 delete, 2 copy, 3 move, 4 documentView, 5 mkdirs, 6 checkin, 7
         * shareTo, 8 shareLink, 9 bindAccount, 10 cancelAction. The method returns true for the
         * codes handled here. Any other code goes to Binder's own handling, and its result is
         * passed back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result = true;
            int intReply;
            switch(code) {
                case 1: {
                    // Throws unless the parcel begins with this interface's token, which the Proxy
                    // writes first with writeInterfaceToken. A parcel meant for a different
                    // interface never reaches the reads below.
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    // Reads must follow the Proxy's write order: account, then path, then the
                    // callback binder.
                    String account = data.readString();
                    String path = data.readString();
                    // A null binder from the caller becomes a null callback through asInterface.
                    // The implementation therefore receives null when no callback was passed.
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.delete(account, path, callback);
                    // The exception marker must come before the result, because the Proxy's
                    // readException consumes it before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 2: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String from = data.readString();
                    String to = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    // This case stores its result in the shared intReply variable rather than a
                    // local one. The reply format is the same as in the other cases.
                    intReply = this.copy(account, from, to, callback);
                    reply.writeNoException();
                    reply.writeInt(intReply);
                    break;
                }
                case 3: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String from = data.readString();
                    String to = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.move(account, from, to, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 4: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String type = data.readString();
                    String client = data.readString();
                    String from = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    // The callback is read first and the listener second, mirroring
                    // Proxy.documentView. Either one may come out null.
                    IProgressListener listener = IProgressListener.Stub.asInterface(data.readStrongBinder());
                    int result = this.documentView(account, type, client, from, callback, listener);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 5: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String path = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.mkdirs(account, path, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 6: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.checkin(account, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 7: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String from = data.readString();
                    String to = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.shareTo(account, from, to, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 8: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String from = data.readString();
                    // Four strings arrive in the order account, from, shareName, accessCode,
                    // followed by the callback binder.
                    String shareName = data.readString();
                    String accessCode = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.shareLink(account, from, shareName, accessCode, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 9: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    String account = data.readString();
                    String email = data.readString();
                    String captcha = data.readString();
                    ICallback callback = ICallback.Stub.asInterface(data.readStrongBinder());
                    int result = this.bindAccount(account, email, captcha, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 10: {
                    data.enforceInterface("cn.sybedor.android.kss.IActionService");
                    // The action id is the only argument. The boolean result goes back as an int,
                    // 1 for true and 0 for false.
                    boolean cancelled = this.cancelAction(data.readInt());
                    reply.writeNoException();
                    intReply = cancelled?1:0;
                    reply.writeInt(intReply);
                    break;
                }
                // INTERFACE_TRANSACTION is Binder's built-in descriptor query. Answering with the
                // descriptor lets a client check which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.sybedor.android.kss.IActionService");
                    break;
                default:
                    // Unknown codes are not rejected here. Binder's base implementation decides,
                    // and typically returns false.
                    _result = super.onTransact(code, data, reply, flags);
            }

            return _result;
        }

        /**
         * Client-side implementation used for a binder from another process. Each method is a
         * blocking transact on the remote binder followed by reading the reply.
         */
        static class Proxy implements IActionService {
            /**
             * The binder every call is sent through. It is set once in the constructor and also
             * returned by asBinder.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int bindAccount(String account, String email, String captcha, ICallback callback)
                    throws RemoteException {
                // Both parcels are taken from the shared pool and returned in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(email);
                    _data.writeString(captcha);
                    IBinder callbackBinder;

                    // A null callback is sent as a null binder, which the receiving Stub turns
                    // back into null.
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 9 selects bindAccount in Stub.onTransact. Flags 0 makes the call
                    // synchronous, so the call waits for the service's reply.
                    this.mRemote.transact(9, _data, _reply, 0);
                    // Rethrows, in this process, an exception the service recorded in the reply.
                    // This happens before the result is read.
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
                    this.mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero reply gives true, and 0 leaves the initial false. The service
                    // side writes 1 or 0.
                    _result = _reply.readInt() != 0?true:_result;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int checkin(String account, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    IBinder callbackBinder;

                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 6 is routed to checkin on the service side. The reply carries its int
                    // result.
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int copy(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(from);
                    _data.writeString(to);
                    IBinder callbackBinder;

                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 2 is routed to copy. The strings are read back as account, from, to.
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int delete(String account, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(path);
                    IBinder callbackBinder;

                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 1 is routed to delete.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int documentView(String account, String type, String client, String from, ICallback callback, IProgressListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(type);
                    _data.writeString(client);
                    _data.writeString(from);
                    // One variable holds both binders in turn. Each value is written to the parcel
                    // before the variable is reassigned, so the order is kept.
                    IBinder binder;

                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    _data.writeStrongBinder(binder);
                    if (listener != null) {
                        binder = listener.asBinder();
                    } else {
                        binder = null;
                    }

                    // The listener binder goes second, after the callback, matching the two
                    // readStrongBinder calls in case 4.
                    _data.writeStrongBinder(binder);
                    // Code 4 is routed to documentView.
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns the same token each call writes first. The service checks that token with
             * enforceInterface.
             */
            public String getInterfaceDescriptor() {
                return "cn.sybedor.android.kss.IActionService";
            }

            public int mkdirs(String account, String path, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(path);
                    IBinder callbackBinder;

                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 5 is routed to mkdirs.
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int move(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(from);
                    _data.writeString(to);
                    IBinder callbackBinder;

                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 3 is routed to move. Copy uses the same argument layout under code 2,
                    // so swapping the codes would silently swap the operations.
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int shareLink(String account, String from, String shareName, String accessCode, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(from);
                    _data.writeString(shareName);
                    // The access code is the last string before the callback. Case 8 reads the
                    // strings back in this order.
                    _data.writeString(accessCode);
                    IBinder binder;

                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    _data.writeStrongBinder(binder);
                    // Code 8 is routed to shareLink.
                    this.mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int shareTo(String account, String from, String to, ICallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("cn.sybedor.android.kss.IActionService");
                    _data.writeString(account);
                    _data.writeString(from);
                    _data.writeString(to);
                    IBinder callbackBinder;

                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    } else {
                        callbackBinder = null;
                    }

                    _data.writeStrongBinder(callbackBinder);
                    // Code 7 is routed to shareTo.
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
    }
}
