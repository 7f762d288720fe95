package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of IThumbService. Subclasses implement the methods, and onTransact unpacks each
 * call in the same order the proxy wrote it.
 */
public abstract class IThumbService$Stub extends Binder
  implements IThumbService
{
  private static final String DESCRIPTOR = "cn.sybedor.android.kss.IThumbService";

  public IThumbService$Stub()
  {
    attachInterface(this, "cn.sybedor.android.kss.IThumbService");
  }

  /**
   * Returns null for a null binder. In the same process the local object is returned directly, so
   * calls skip parceling; otherwise a proxy wraps the binder.
   */
  public static IThumbService asInterface(IBinder binder)
  {
    IThumbService service;
    if (binder == null) {
      service = null;
    }else{
      IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.kss.IThumbService");
        if ((localInterface != null) && ((localInterface instanceof IThumbService)))
          service = (IThumbService)localInterface;
        else
          service = new IThumbService$Stub$Proxy(binder);
    }

    return service;
  }

  public IBinder asBinder()
  {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled;
    switch (code)
    {
    default:
      // Unknown codes go to Binder, which returns false for codes it does not handle.
      handled = super.onTransact(code, data, reply, flags);
      break;
    // INTERFACE_TRANSACTION
    case 1598968902:
      reply.writeString("cn.sybedor.android.kss.IThumbService");
      handled = true;
      break;
    case 1:
      // Throws SecurityException if the caller wrote a different interface token, before any field
      // is read.
      data.enforceInterface("cn.sybedor.android.kss.IThumbService");
      long maxSize = data.readLong();
      int maxCount = data.readInt();
      String path = data.readString();
      boolean enabled = false;
      if (data.readInt() != 0)
        enabled = true;
      int width = data.readInt();
      int height = data.readInt();
      config(maxSize, maxCount, path, enabled, width, height);
      handled = true;
      break;
    case 2:
      data.enforceInterface("cn.sybedor.android.kss.IThumbService");
      int networkType = data.readInt();
      boolean allowMobile = false;
      if (data.readInt() != 0)
        allowMobile = true;
      boolean allowRoaming = false;
      if (data.readInt() != 0)
        allowRoaming = true;
      configNetwork(networkType, allowMobile, allowRoaming);
      handled = true;
      break;
    case 3:
      data.enforceInterface("cn.sybedor.android.kss.IThumbService");
      syncThumb();
      handled = true;
      break;
    case 4:
      data.enforceInterface("cn.sybedor.android.kss.IThumbService");
      // Java evaluates arguments left to right, so path, width and height are read in the order
      // the proxy wrote them.
      String thumb = getThumb(data.readString(), data.readInt(), data.readInt());
      // Only the two-way cases write to reply; the one-way cases write nothing to it.
      reply.writeNoException();
      reply.writeString(thumb);
      handled = true;
      break;
    case 5:
      data.enforceInterface("cn.sybedor.android.kss.IThumbService");
      String loadPath = data.readString();
      String key = data.readString();
      int loadWidth = data.readInt();
      int loadHeight = data.readInt();
      Bundle extras = null;
      // A marker of 0 means the caller passed a null bundle, so extras stays null.
      if (data.readInt() != 0)
        extras = (Bundle)Bundle.CREATOR.createFromParcel(data);
      boolean force = false;
      if (data.readInt() != 0)
        force = true;
      loadThumb(loadPath, key, loadWidth, loadHeight, extras, force);
      handled = true;
      break;
    }
    return handled;
  }
}
