package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IThumbService. Each method's write order and transaction code must match the same
 * case in IThumbService$Stub.onTransact.
 */
class IThumbService$Stub$Proxy
  implements IThumbService
{
  private IBinder mRemote;

  IThumbService$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public void config(long maxSize, int maxCount, String path, boolean enabled, int width, int height)
    throws RemoteException
  {
    // Parcels come from a shared pool, so the finally block recycles them even when transact
    // throws.
    Parcel data = Parcel.obtain();
    try
    {
      // The stub checks this token first and rejects the call if it differs.
      data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
      data.writeLong(maxSize);
      data.writeInt(maxCount);
      data.writeString(path);
      // Booleans travel as ints, and the reader treats any non-zero value as true.
      data.writeInt(enabled ? 1 : 0);
      data.writeInt(width);
      data.writeInt(height);
      // one-way call, no reply expected
      this.mRemote.transact(1, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void configNetwork(int networkType, boolean allowMobile, boolean allowRoaming)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
      data.writeInt(networkType);
      data.writeInt(allowMobile ? 1 : 0);
      data.writeInt(allowRoaming ? 1 : 0);
      this.mRemote.transact(2, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.kss.IThumbService";
  }

  public String getThumb(String path, int width, int height)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
      data.writeString(path);
      data.writeInt(width);
      data.writeInt(height);
      // Flag 0 makes this call block until the service replies.
      this.mRemote.transact(4, data, reply, 0);
      // Rethrows an exception the service wrote into the reply, so it must come before the result
      // is read.
      reply.readException();
      String thumb = reply.readString();
      return thumb;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public void loadThumb(String path, String key, int width, int height, Bundle extras, boolean force)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
      data.writeString(path);
      data.writeString(key);
      data.writeInt(width);
      data.writeInt(height);
      // A 1/0 marker goes before the bundle so the reader can tell a null bundle from an empty
      // one.
      if (extras != null)
      {
        data.writeInt(1);
        extras.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      data.writeInt(force ? 1 : 0);
      this.mRemote.transact(5, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void syncThumb()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
      this.mRemote.transact(3, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }
}
