package cn.sybedor.android.kss;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for the transfer service. Results go back through the ICallback arguments; only
 * isOnlyUseWifi and setOnlyUseWifi wait for the service. Callback arguments may be null, and the
 * proxy then sends a null binder.
 */
public abstract interface ITransService extends IInterface
{
  public abstract void addDownloadTask(boolean overwrite, String account, String[] paths, String destPath, ICallback callback)
    throws RemoteException;

  public abstract void addUploadTask(String account, String destPath, String[] paths, ICallback callback)
    throws RemoteException;

  public abstract boolean isOnlyUseWifi()
    throws RemoteException;

  public abstract void pauseAllTask(String account, ICallback callback)
    throws RemoteException;

  public abstract void pauseTask(String account, int taskId, ICallback callback)
    throws RemoteException;

  public abstract void removeAllFinishedTask(String account, ICallback callback)
    throws RemoteException;

  public abstract void removeAllNotFinishedTask(String account, ICallback callback)
    throws RemoteException;

  public abstract void removeAllTask(String account, ICallback callback)
    throws RemoteException;

  public abstract void removeTask(boolean isDownload, String account, int taskId, ICallback callback)
    throws RemoteException;

  public abstract void resumeAllTask(String account, ICallback callback)
    throws RemoteException;

  public abstract void resumeTask(String account, int taskId, ICallback callback)
    throws RemoteException;

  public abstract void setOnlyUseWifi(boolean onlyUseWifi)
    throws RemoteException;
}
