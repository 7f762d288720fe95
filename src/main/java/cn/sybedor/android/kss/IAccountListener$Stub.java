package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IAccountListener$Stub extends Binder implements IAccountListener{
	private static final String DESCRIPTOR = "cn.sybedor.android.kss.IAccountListener";

	public IAccountListener$Stub() {
		attachInterface(this, "cn.sybedor.android.kss.IAccountListener");
	}
	
	/**
	 * Returns the local object when the binder is in this process, otherwise a Proxy; a null
	 * binder gives null.
	 */
	public static cn.sybedor.android.kss.IAccountListener asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.kss.IAccountListener");
		if ((localInterface == null) || !(localInterface instanceof cn.sybedor.android.kss.IAccountListener)) {
			return new cn.sybedor.android.kss.IAccountListener$Stub$Proxy(binder);
		}
		return (cn.sybedor.android.kss.IAccountListener) localInterface;
	}
	
	public IBinder asBinder() {
		return this;
	}
	
	/**
	 * Codes 1 to 4 must match the Proxy's transact codes. Each case reads strings in the order the
	 * Proxy wrote them.
	 */
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean handled = true;
		switch (code) {
		case 1:
			data.enforceInterface("cn.sybedor.android.kss.IAccountListener");
			onLogined(data.readString());
			break;
		case 2:
			data.enforceInterface("cn.sybedor.android.kss.IAccountListener");
			onLogout(data.readString());
			break;
		case 3:
			data.enforceInterface("cn.sybedor.android.kss.IAccountListener");
			onDeleteAccount(data.readString());
			break;
		case 4:
			data.enforceInterface("cn.sybedor.android.kss.IAccountListener");
			// Reads the old account first, then the new one.
			onCurrentAccountChanged(data.readString(), data.readString());
			break;
		case 1598968902:
			// INTERFACE_TRANSACTION: reply with the descriptor
			reply.writeString("cn.sybedor.android.kss.IAccountListener");
			break;
		default:
			// Unknown codes are passed to Binder, which returns its own result.
			handled = super.onTransact(code, data, reply, flags);
			break;
		}
		return handled;
	}
}
