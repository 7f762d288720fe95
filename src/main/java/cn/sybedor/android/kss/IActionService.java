package cn.sybedor.android.kss;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every call crosses a Binder boundary, so any method may throw RemoteException when the other
 * process dies. The parameter order here fixes the parcel order that the Stub and the Proxy both
 * depend on.
 */
public interface IActionService extends IInterface {
    public int bindAccount(String first, String second, String third, ICallback callback) throws RemoteException;

    public boolean cancelAction(int actionId) throws RemoteException;

    public int checkin(String first, ICallback callback) throws RemoteException;

    public int copy(String first, String second, String third, ICallback callback) throws RemoteException;

    public int delete(String first, String second, ICallback callback) throws RemoteException;

    public int documentView(String first, String second, String third, String fourth, ICallback callback, IProgressListener listener) throws RemoteException;

    public int mkdirs(String first, String second, ICallback callback) throws RemoteException;

    public int move(String first, String second, String third, ICallback callback) throws RemoteException;

    public int shareLink(String first, String second, String third, String fourth, ICallback callback) throws RemoteException;

    public int shareTo(String first, String second, String third, ICallback callback) throws RemoteException;
}
