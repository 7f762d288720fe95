package cn.sybedor.android.kss;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IAccountListener. Transaction codes 1 to 4 and write order must match the Stub's
 * onTransact.
 */
class IAccountListener$Stub$Proxy implements IAccountListener {
	private IBinder mRemote;
	
	IAccountListener$Stub$Proxy(IBinder remote) {
		this.mRemote = remote;
	}
	
	public IBinder asBinder() {
		return this.mRemote;
	}
	
	public String getInterfaceDescriptor() {
		return "cn.sybedor.android.kss.IAccountListener";
	}
	
	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			// The token must match the descriptor that the Stub checks with enforceInterface.
			data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
			data.writeString(oldAccount);
			data.writeString(newAccount);
			// Flag 1 is FLAG_ONEWAY: the call returns at once and gets no reply parcel.
			this.mRemote.transact(4, data, null, 1);
		} finally {
			// Recycled in finally so the parcel returns to the pool even when transact throws.
			data.recycle();
		}
	}
	
	@Override
	public void onDeleteAccount(String user) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
			data.writeString(user);
			this.mRemote.transact(3, data, null, 1);
		} finally {
			data.recycle();
		}
	}
	
	@Override
	public void onLogined(String user) throws RemoteException {
		Parcel data = Parcel.obtain();
        try {
        	data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
    		data.writeString(user);
    		this.mRemote.transact(1, data, null, 1);
        } finally {
        	data.recycle();
        }
	}
	
	@Override
	public void onLogout(String user) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
			data.writeString(user);
			this.mRemote.transact(2, data, null, 1);
		} finally {
			data.recycle();
		}
	}
}
