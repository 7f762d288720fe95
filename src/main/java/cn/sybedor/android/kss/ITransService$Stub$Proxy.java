package cn.sybedor.android.kss;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ITransService. Transaction codes do not follow method order here (addUploadTask
 * is 1, addDownloadTask is 2), so any change must also be made to the same case in
 * ITransService$Stub.onTransact.
 */
class ITransService$Stub$Proxy
  implements ITransService
{
  private IBinder mRemote;

  ITransService$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  public void addDownloadTask(boolean overwrite, String account, String[] paths, String destPath, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      // Download writes the flag, account, paths, then destPath, while upload writes destPath
      // before paths. The stub reads each in its own order, so the two layouts must not be made
      // the same on one side only.
      data.writeInt(overwrite ? 1 : 0);
      data.writeString(account);
      data.writeStringArray(paths);
      data.writeString(destPath);
      // A null callback is sent as a null binder instead of calling asBinder on it.
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      // one-way call, no reply expected
      this.mRemote.transact( 2, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void addUploadTask(String account, String destPath, String[] paths, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeString(destPath);
      data.writeStringArray(paths);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 1, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.kss.ITransService";
  }

  public boolean isOnlyUseWifi()
    throws RemoteException
  {
    // Stays false when the service replies 0.
    boolean onlyUseWifi = false;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      // Two-way call that blocks until the service answers.
      this.mRemote.transact( 12, data, reply, 0);
      // Rethrows any exception the service reported, before the flag is read.
      reply.readException();
      int value = reply.readInt();
      if (value != 0)
        onlyUseWifi = true;
      return onlyUseWifi;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public void pauseAllTask(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 7, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void pauseTask(String account, int taskId, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeInt(taskId);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 4, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void removeAllFinishedTask(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 9, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void removeAllNotFinishedTask(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 10,data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void removeAllTask(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 6, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void removeTask(boolean isDownload, String account, int taskId, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      // removeTask sends the flag first, unlike pauseTask and resumeTask, which start with the
      // account.
      data.writeInt(isDownload ? 1 : 0);
      data.writeString(account);
      data.writeInt(taskId);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 3, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void resumeAllTask(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 8, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void resumeTask(String account, int taskId, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
      data.writeString(account);
      data.writeInt(taskId);
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact( 5, data,null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void setOnlyUseWifi(boolean onlyUseWifi)
    throws RemoteException
  {
	Parcel data = Parcel.obtain();
	Parcel reply = Parcel.obtain();
	try
	{
	  data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
	  data.writeInt(onlyUseWifi?1:0);
	  // Unlike the other setters this call is two-way, so the caller waits until the service has
	  // applied the value and sees its exceptions.
	  this.mRemote.transact( 11, data, reply,0);
	  reply.readException();
    }
    finally
    {
      // Both parcels are recycled even if transact or readException throws.
      reply.recycle();
      data.recycle();
    }
  }
}
