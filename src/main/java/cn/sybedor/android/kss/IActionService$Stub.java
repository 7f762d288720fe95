package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service-side base class. A subclass implements the IActionService methods, and onTransact
 * unpacks each incoming parcel into a call to one of them.
 */
public abstract class IActionService$Stub extends Binder implements IActionService {
    private static final String DESCRIPTOR = "cn.sybedor.android.kss.IActionService";

    public IActionService$Stub() {
        // Registering the local interface lets asInterface hand callers in the same process this
        // object directly.
        this.attachInterface(this, "cn.sybedor.android.kss.IActionService");
    }

    /**
     * A null binder gives null. An object living in this process is returned as itself, so calls
     * are plain Java calls with no parceling. Any other binder is wrapped in a proxy that marshals
     * each call.
     */
    public static IActionService asInterface(IBinder binder) {
        IActionService _result;
        if (binder == null) {
            _result = null;
        } else {
            IInterface iin = binder.queryLocalInterface("cn.sybedor.android.kss.IActionService");
            if (iin != null && iin instanceof IActionService) {
                _result = (IActionService)iin;
            } else {
                _result = new IActionService$Stub$Proxy(binder);
            }
        }

        return _result;
    }

    public IBinder asBinder() {
        return this;
    }

    /**
     * Each case reads arguments in exactly the order the proxy wrote them. It writes the
     * no-exception marker before the result, because the proxy calls readException before readInt.
     * Codes 1 to 10 must match the proxy's transact codes.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean _result = true;
        int intReply;
        switch(code) {
            case 1: {
                // enforceInterface throws SecurityException when the token is not this descriptor,
                // so no arguments are read from a foreign parcel.
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                // A null binder gives a null callback, so the implementation must accept null.
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.delete(first, second, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 2: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                intReply = this.copy(first, second, third, callback);
                reply.writeNoException();
                reply.writeInt(intReply);
                break;
            }
            case 3: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.move(first, second, third, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 4: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                String fourth = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                // The listener is read after the callback, matching the proxy's write order.
                IProgressListener listener = IProgressListener$Stub.asInterface(data.readStrongBinder());
                int result = this.documentView(first, second, third, fourth, callback, listener);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 5: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.mkdirs(first, second, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 6: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.checkin(first, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 7: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.shareTo(first, second, third, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 8: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                String fourth = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.shareLink(first, second, third, fourth, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 9: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                String first = data.readString();
                String second = data.readString();
                String third = data.readString();
                ICallback callback = ICallback$Stub.asInterface(data.readStrongBinder());
                int result = this.bindAccount(first, second, third, callback);
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 10: {
                data.enforceInterface("cn.sybedor.android.kss.IActionService");
                boolean cancelled = this.cancelAction(data.readInt());
                reply.writeNoException();
                // The result goes back as 1 or 0 because the proxy decodes it as an int.
                intReply = cancelled?1:0;
                reply.writeInt(intReply);
                break;
            }
            // Answers a descriptor query with the interface name. No token is sent with this code,
            // so enforceInterface is skipped.
            case 1598968902:
                reply.writeString("cn.sybedor.android.kss.IActionService");
                break;
            // Unknown codes go to Binder, which handles its own system codes and returns false for
            // the rest.
            default:
                _result = super.onTransact(code, data, reply, flags);
        }

        return _result;
    }
}
