package cn.sybedor.android.kss;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Account events delivered over binder; each call may throw RemoteException.
 */
public interface IAccountListener extends IInterface {

    public void onLogined(String user) throws RemoteException;

    public void onLogout(String user) throws RemoteException;

    public void onDeleteAccount(String user) throws RemoteException;

    public void onCurrentAccountChanged(String oldAccount, String newAccount)
            throws RemoteException;
}
