/*
 * Defines a Binder interface for managing upload and download tasks per account, plus a Wi-Fi-only
 * setting, along with the Stub and Proxy that carry its calls across processes. asInterface hands
 * a client either the local Stub subclass or a Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel under a fixed transaction code. Stub.onTransact reads them back
 * in the same order and calls the abstract method the service implements. Every task call is
 * one-way and passes an ICallback binder, so any outcome must come back through that callback
 * rather than a return value; only setOnlyUseWifi and isOnlyUseWifi wait for a reply.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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

  public static abstract class Stub extends Binder
    implements ITransService
  {
    /**
     * Interface token checked by enforceInterface on every call and used to register and look up
     * the local object; proxy and stub must use the same string.
     */
    private static final String DESCRIPTOR = "cn.sybedor.android.kss.ITransService";

    public Stub()
    {
      // Registers this object under the descriptor so asInterface can return it directly to
      // callers in the same process.
      attachInterface(this, "cn.sybedor.android.kss.ITransService");
    }

    /**
     * A null binder gives null, and a binder from this process gives the Stub itself, so calls
     * skip parceling; any other binder is wrapped in a new Proxy.
     */
    public static ITransService asInterface(IBinder binder)
    {
      ITransService service;
      if (binder == null)
      	service = null;
      else{
      	IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.kss.ITransService");
          if ((localInterface != null) && ((localInterface instanceof ITransService)))
            service =  (ITransService)localInterface;
          else
            service = new ITransService.Stub.Proxy(binder);
      }

      return service;
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Dispatches by transaction code, and each case reads in the exact order the Proxy method
     * wrote, so adding or reordering a parameter must be done on both sides. Codes run 1 upload, 2
     * download, 3 remove, 4 pause, 5 resume, 6 remove all, 7 pause all, 8 resume all, 9 remove
     * finished, 10 remove unfinished, 11 set and 12 get the Wi-Fi flag.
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
      // Replies to a descriptor query from the other side with the interface name.
      case INTERFACE_TRANSACTION:
      	reply.writeString("cn.sybedor.android.kss.ITransService");
      	handled=true;
      	break;
      case 1:
      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
        String uploadAccount = data.readString();
        String uploadDestPath = data.readString();
        // The path list is read as a length-prefixed string array, the form writeStringArray
        // produces in the proxy.
        String[] uploadPaths = data.createStringArray();
        // The callback arrives as a binder reference and is passed through
        // ICallback.Stub.asInterface to get the ICallback handed to the service.
        ICallback uploadCallback = ICallback.Stub.asInterface(data.readStrongBinder());
        addUploadTask(uploadAccount, uploadDestPath, uploadPaths, uploadCallback);
        handled = true;
        break;
      case 2:
  	  data.enforceInterface("cn.sybedor.android.kss.ITransService");
      boolean overwrite =false;

        // The overwrite flag travels as an int; nonzero means true, since the proxy writes 1 or 0.
        if (data.readInt() != 0)
      	  overwrite =true;
        String downloadAccount = data.readString();
        // Download reads paths before destPath, while upload reads destPath before paths, so each
        // case must keep its own proxy's order or the string and array fields are misread.
        String[] downloadPaths = data.createStringArray();
        String downloadDestPath = data.readString();
        ICallback downloadCallback = ICallback.Stub.asInterface(data.readStrongBinder());
        addDownloadTask(overwrite, downloadAccount, downloadPaths, downloadDestPath, downloadCallback);
        handled = true;
        break;
      case 3:
      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       boolean isDownload =false;

       // Nonzero is passed on as isDownload; the flag comes ahead of the account because that is
       // where removeTask in the proxy writes it.
       if (data.readInt() != 0)
     	  isDownload=true;

       String removeAccount = data.readString();
       int removeTaskId = data.readInt();
       ICallback removeCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       removeTask(isDownload, removeAccount, removeTaskId, removeCallback);
       handled = true;
       break;
  	case 4:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       String pauseAccount = data.readString();
       int pauseTaskId = data.readInt();
       ICallback pauseCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       pauseTask(pauseAccount, pauseTaskId, pauseCallback);
       handled = true;
       break;
  	case 5:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       String resumeAccount = data.readString();
       int resumeTaskId = data.readInt();
       ICallback resumeCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       resumeTask(resumeAccount, resumeTaskId, resumeCallback);
       handled = true;
       break;
  	case 6:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       // Cases 6 to 10 share one layout, an account string then a callback binder, so only the
       // code tells these account-wide actions apart.
       String removeAllAccount = data.readString();
       ICallback removeAllCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       removeAllTask(removeAllAccount, removeAllCallback);
       handled = true;
       break;
  	case 7:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       String pauseAllAccount = data.readString();
       ICallback pauseAllCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       pauseAllTask(pauseAllAccount, pauseAllCallback);
       handled = true;
       break;
  	case 8:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       String resumeAllAccount = data.readString();
       ICallback resumeAllCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       resumeAllTask(resumeAllAccount, resumeAllCallback);
       handled = true;
       break;
  	case 9:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       String finishedAccount = data.readString();
       ICallback finishedCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       removeAllFinishedTask(finishedAccount, finishedCallback);
       handled = true;
       break;
  	case 10:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
       String notFinishedAccount = data.readString();
       ICallback notFinishedCallback = ICallback.Stub.asInterface(data.readStrongBinder());
       removeAllNotFinishedTask(notFinishedAccount, notFinishedCallback);
       handled = true;
       break;
  	case 11:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     	 boolean onlyUse =false;
      if (data.readInt() != 0)
    	  onlyUse =true;

      setOnlyUseWifi(onlyUse);
      // Unlike the task cases, this call is made with a reply parcel, so the no-exception marker
      // is written for the proxy's readException even though there is no result.
      reply.writeNoException();
      handled = true;
      break;
  	case 12:

      	data.enforceInterface("cn.sybedor.android.kss.ITransService");
      boolean onlyUseWifi = isOnlyUseWifi();
      reply.writeNoException();
      // The marker comes first and then the flag as 1 or 0, the order isOnlyUseWifi reads them in.
      reply.writeInt(onlyUseWifi?1:0);
      handled = true;
      break;

      }
      return handled;
    }

    /**
     * Client side of ITransService. Transaction codes do not follow method order here (addUploadTask
     * is 1, addDownloadTask is 2), so any change must also be made to the same case in
     * ITransService.Stub.onTransact.
     */
    static class Proxy
      implements ITransService
    {
      /**
       * Binder of the remote Stub that every transact goes to.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public void addDownloadTask(boolean overwrite, String account, String[] paths, String destPath, ICallback callback)
        throws RemoteException
      {
        // Each call takes a Parcel from the pool and recycles it in finally, whether or not
        // transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
          data.writeInt(overwrite ? 1 : 0);
          data.writeString(account);
          data.writeStringArray(paths);
          data.writeString(destPath);
          // A null callback is still written, as a null binder reference, so the parcel keeps the
          // same field layout that the stub reads.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // one-way call, no reply expected
          this.mRemote.transact( 2, data,null, IBinder.FLAG_ONEWAY);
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
          this.mRemote.transact( 1, data,null, IBinder.FLAG_ONEWAY);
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
        boolean onlyUseWifi = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.ITransService");
          // Flags 0 block until the service's isOnlyUseWifi returns and the reply is filled.
          this.mRemote.transact( 12, data, reply, 0);
          // Throws here if the reply holds an exception instead of the no-exception marker, before
          // the flag is read.
          reply.readException();
          // Any nonzero int counts as true; the stub writes 1 or 0.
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
          // Code 7 is pause all. Codes 6 to 10 send identical payloads, so a wrong code runs a
          // different bulk action on the account without any parse error.
          this.mRemote.transact( 7, data,null, IBinder.FLAG_ONEWAY);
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
          // Account, then task id, then callback, the order case 4 reads; resumeTask uses the same
          // layout under code 5.
          this.mRemote.transact( 4, data,null, IBinder.FLAG_ONEWAY);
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
          // Code 9 removes finished tasks and code 10 unfinished ones; both send only the account
          // and the callback.
          this.mRemote.transact( 9, data,null, IBinder.FLAG_ONEWAY);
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
          this.mRemote.transact( 10,data, null, IBinder.FLAG_ONEWAY);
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
          this.mRemote.transact( 6, data,null, IBinder.FLAG_ONEWAY);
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
          // The download flag goes first, ahead of the account, matching the read order of case 3
          // in onTransact.
          data.writeInt(isDownload ? 1 : 0);
          data.writeString(account);
          data.writeInt(taskId);
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact( 3, data,null, IBinder.FLAG_ONEWAY);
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
          this.mRemote.transact( 8, data,null, IBinder.FLAG_ONEWAY);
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
          this.mRemote.transact( 5, data,null, IBinder.FLAG_ONEWAY);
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
    	  // Sent as a two-way call with a reply parcel, unlike the task methods, so this returns
    	  // only after the service has run setOnlyUseWifi; a later isOnlyUseWifi from the same
    	  // caller is sent after that call has finished.
    	  this.mRemote.transact( 11, data, reply,0);
    	  // Rethrows an exception recorded in the reply; there is no result to read after it.
    	  reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
