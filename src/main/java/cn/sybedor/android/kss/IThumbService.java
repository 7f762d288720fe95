/*
 * Defines a Binder interface for a thumbnail service, plus the two sides that carry its calls
 * between processes. A client gets an IThumbService from asInterface. In the service's own process
 * that is the Stub subclass itself. Elsewhere it is a Proxy that writes each call's arguments into
 * a Parcel and sends them under a numeric transaction code. Stub.onTransact reads the same values
 * back in the same order and calls the abstract method that a service subclass implements. Only
 * getThumb waits for a reply; config, configNetwork, syncThumb and loadThumb are sent one-way, so
 * their callers get neither a result nor a service-side exception.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IThumbService extends IInterface
{
  public abstract void config(long maxSize, int maxCount, String path, boolean enabled, int width, int height)
    throws RemoteException;

  public abstract void configNetwork(int networkType, boolean allowMobile, boolean allowRoaming)
    throws RemoteException;

  public abstract String getThumb(String key, int width, int height)
    throws RemoteException;

  public abstract void loadThumb(String key, String path, int width, int height, Bundle extras, boolean force)
    throws RemoteException;

  public abstract void syncThumb()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IThumbService
  {
    /**
     * Interface token that the proxy writes at the head of each call and enforceInterface checks,
     * so both sides must keep this exact string; it also names the object for attachInterface and
     * queryLocalInterface.
     */
    private static final String DESCRIPTOR = "cn.sybedor.android.kss.IThumbService";

    public Stub()
    {
      // Registers this object under the descriptor so queryLocalInterface in asInterface finds it
      // when the caller shares this process.
      attachInterface(this, "cn.sybedor.android.kss.IThumbService");
    }

    /**
     * Returns null for a null binder and the local Stub when the binder lives in this process, so
     * calls go straight to the service with no parceling; any other binder is wrapped in a new
     * Proxy.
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
            service = new IThumbService.Stub.Proxy(binder);
      }

      return service;
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Decodes one incoming call: the code picks the method, and each case must read fields in
     * exactly the order the matching Proxy method wrote them, since a Parcel carries no field
     * names; unknown codes fall to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled;
      switch (code)
      {
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      // Answers a descriptor query from the other side with the interface name.
      case INTERFACE_TRANSACTION:
        reply.writeString("cn.sybedor.android.kss.IThumbService");
        handled = true;
        break;
      case 1:
        data.enforceInterface("cn.sybedor.android.kss.IThumbService");
        long maxSize = data.readLong();
        int maxCount = data.readInt();
        String path = data.readString();
        // Booleans travel as ints, and any nonzero value counts as true, matching the 1 or 0 the
        // proxy writes.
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
        // Java evaluates arguments left to right, so key, width and height are read in the order
        // the proxy wrote them.
        String thumb = getThumb(data.readString(), data.readInt(), data.readInt());
        // The no-exception marker must precede the result, because the proxy's readException
        // consumes it before readString.
        reply.writeNoException();
        reply.writeString(thumb);
        handled = true;
        break;
      case 5:
        data.enforceInterface("cn.sybedor.android.kss.IThumbService");
        String loadKey = data.readString();
        String loadPath = data.readString();
        int loadWidth = data.readInt();
        int loadHeight = data.readInt();
        // A leading int says whether a Bundle follows: 0 means the proxy passed null, so nothing
        // more is read for it and extras stays null; otherwise the Bundle is rebuilt from the
        // bytes that follow.
        Bundle extras = null;
        if (data.readInt() != 0)
          extras = (Bundle)Bundle.CREATOR.createFromParcel(data);
        boolean force = false;
        if (data.readInt() != 0)
          force = true;
        loadThumb(loadKey, loadPath, loadWidth, loadHeight, extras, force);
        handled = true;
        break;
      }
      return handled;
    }

    /**
     * Client side of IThumbService. Each method's write order and transaction code must match the same
     * case in IThumbService.Stub.onTransact.
     */
    static class Proxy
      implements IThumbService
    {
      /**
       * Binder of the remote Stub; every proxied call goes through its transact.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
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
        // Parcels come from a shared pool, so each one is recycled in the finally block even when
        // transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
          data.writeLong(maxSize);
          data.writeInt(maxCount);
          data.writeString(path);
          data.writeInt(enabled ? 1 : 0);
          data.writeInt(width);
          data.writeInt(height);
          // one-way call, no reply expected
          this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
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
          this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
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

      public String getThumb(String key, int width, int height)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
          data.writeString(key);
          data.writeInt(width);
          data.writeInt(height);
          // Flags 0 make this a blocking two-way call: the thread waits until the service's
          // getThumb returns and the reply is filled.
          this.mRemote.transact(4, data, reply, 0);
          // Throws if the reply carries an exception in place of the no-exception marker, before
          // any result is read.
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

      public void loadThumb(String key, String path, int width, int height, Bundle extras, boolean force)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IThumbService");
          data.writeString(key);
          data.writeString(path);
          data.writeInt(width);
          data.writeInt(height);
          // Writes a 1 or 0 presence flag so the stub knows whether Bundle bytes follow; a null
          // extras sends only the 0.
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
          this.mRemote.transact(5, data, null, IBinder.FLAG_ONEWAY);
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
          // Only the interface token is sent, because code 3 alone tells the stub to run
          // syncThumb.
          this.mRemote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
