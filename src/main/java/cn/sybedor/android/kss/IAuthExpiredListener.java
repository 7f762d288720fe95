package cn.sybedor.android.kss;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener with a single method that is delivered one-way: the caller gets neither a result nor an
 * exception back.
 */
public interface IAuthExpiredListener extends IInterface {
    public void onAuthExpired(String value) throws RemoteException;
}
