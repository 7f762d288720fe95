/*
 * Binder interface for account events: login, logout, account deletion and a change of the current
 * account. Stub is the receiving side. asInterface hands back a local object when the binder is in
 * the same process and otherwise wraps it in Proxy, and onTransact decodes codes 1 to 4 into the
 * four methods. Proxy is the sending side: each method writes the interface token and its string
 * arguments, then sends them one-way with the matching code, so callers never wait for the
 * listener. Codes and argument order must agree on both sides.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountListener extends IInterface {

    public void onLogined(String user) throws RemoteException;

    public void onLogout(String user) throws RemoteException;

    public void onDeleteAccount(String user) throws RemoteException;

    public void onCurrentAccountChanged(String oldAccount, String newAccount)
            throws RemoteException;

    /**
     * Subclasses implement the four callbacks; the constructor registers this object under the
     * descriptor so that queryLocalInterface finds it in-process.
     */
    public static abstract class Stub extends Binder implements IAccountListener{
    	/**
    	 * The same descriptor string is written literally throughout, so a change must reach every
    	 * copy.
    	 */
    	private static final String DESCRIPTOR = "cn.sybedor.android.kss.IAccountListener";

    	public Stub() {
    		attachInterface(this, "cn.sybedor.android.kss.IAccountListener");
    	}
	
    	public static cn.sybedor.android.kss.IAccountListener asInterface(IBinder binder) {
    		// A null binder yields a null listener.
    		if (binder == null) {
    			return null;
    		}
    		IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.kss.IAccountListener");
    		// No matching local object means the binder is remote, so calls go through a Proxy.
    		if ((localInterface == null) || !(localInterface instanceof cn.sybedor.android.kss.IAccountListener)) {
    			return new cn.sybedor.android.kss.IAccountListener.Stub.Proxy(binder);
    		}
    		return (cn.sybedor.android.kss.IAccountListener) localInterface;
    	}
	
    	public IBinder asBinder() {
    		return this;
    	}
	
    	/**
    	 * Each known code checks the interface token before reading arguments; enforceInterface
    	 * throws on a mismatch. Codes 1 to 4 write no reply because Proxy sends them one-way.
    	 * Unknown codes fall through to Binder's default handling.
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
    			// Reads the old account first, then the new one, the same order that Proxy writes
    			// them.
    			onCurrentAccountChanged(data.readString(), data.readString());
    			break;
    		case INTERFACE_TRANSACTION:
    			// Replies with the descriptor.
    			reply.writeString("cn.sybedor.android.kss.IAccountListener");
    			break;
    		default:
    			handled = super.onTransact(code, data, reply, flags);
    			break;
    		}
    		return handled;
    	}

        static class Proxy implements IAccountListener {
        	/**
        	 * The remote binder that every call is sent through.
        	 */
        	private IBinder mRemote;
	
        	Proxy(IBinder remote) {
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
        			data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
        			data.writeString(oldAccount);
        			data.writeString(newAccount);
        			// The call returns at once and gets no reply parcel.
        			this.mRemote.transact(4, data, null, IBinder.FLAG_ONEWAY);
        		} finally {
        			data.recycle();
        		}
        	}
	
        	@Override
        	public void onDeleteAccount(String user) throws RemoteException {
        		Parcel data = Parcel.obtain();
        		try {
        			data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
        			data.writeString(user);
        			// Code 3 must match the onDeleteAccount case in onTransact.
        			this.mRemote.transact(3, data, null, IBinder.FLAG_ONEWAY);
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
            		this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                	// Recycling in finally returns the parcel to the pool even when transact
                	// throws.
                	data.recycle();
                }
        	}
	
        	@Override
        	public void onLogout(String user) throws RemoteException {
        		Parcel data = Parcel.obtain();
        		try {
        			data.writeInterfaceToken("cn.sybedor.android.kss.IAccountListener");
        			data.writeString(user);
        			this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        		} finally {
        			data.recycle();
        		}
        	}
        }
    }
}
