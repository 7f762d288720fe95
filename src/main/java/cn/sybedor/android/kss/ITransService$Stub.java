package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of ITransService. Each case reads fields in exactly the order the proxy with the
 * same code wrote them.
 */
public abstract class ITransService$Stub extends Binder
  implements ITransService
{
  private static final String DESCRIPTOR = "cn.sybedor.android.kss.ITransService";

  public ITransService$Stub()
  {
    attachInterface(this, "cn.sybedor.android.kss.ITransService");
  }

  /**
   * A null binder gives null. A binder from this process yields the local object with no
   * parceling; any other binder gets a proxy.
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
          service = new ITransService$Stub$Proxy(binder);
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
      // Unknown codes fall through to Binder, which returns false for codes it does not handle.
      handled = super.onTransact(code, data, reply, flags);
      break;
    // INTERFACE_TRANSACTION
    case 1598968902:
    	reply.writeString("cn.sybedor.android.kss.ITransService");
    	handled=true;
    	break;
    case 1:
    	// Throws SecurityException when the caller's token differs, before any field is read.
    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
      String uploadAccount = data.readString();
      String uploadDestPath = data.readString();
      // createStringArray returns null if the caller sent a null array.
      String[] uploadPaths = data.createStringArray();
      // The binder read here is null when the caller passed no callback.
      ICallback uploadCallback = ICallback$Stub.asInterface(data.readStrongBinder());
      addUploadTask(uploadAccount, uploadDestPath, uploadPaths, uploadCallback);
      handled = true;
      break;
    case 2:
	  data.enforceInterface("cn.sybedor.android.kss.ITransService");
    boolean overwrite =false;

      if (data.readInt() != 0)
    	  overwrite =true;
      String downloadAccount = data.readString();
      // Here paths come before destPath, the reverse of the upload case.
      String[] downloadPaths = data.createStringArray();
      String downloadDestPath = data.readString();
      ICallback downloadCallback = ICallback$Stub.asInterface(data.readStrongBinder());
      addDownloadTask(overwrite, downloadAccount, downloadPaths, downloadDestPath, downloadCallback);
      handled = true;
      break;
    case 3:
    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     boolean isDownload =false;

     if (data.readInt() != 0)
   	  isDownload=true;

     String removeAccount = data.readString();
     int removeTaskId = data.readInt();
     ICallback removeCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     removeTask(isDownload, removeAccount, removeTaskId, removeCallback);
     handled = true;
     break;
	case 4:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String pauseAccount = data.readString();
     int pauseTaskId = data.readInt();
     ICallback pauseCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     pauseTask(pauseAccount, pauseTaskId, pauseCallback);
     handled = true;
     break;
	case 5:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String resumeAccount = data.readString();
     int resumeTaskId = data.readInt();
     ICallback resumeCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     resumeTask(resumeAccount, resumeTaskId, resumeCallback);
     handled = true;
     break;
	case 6:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String removeAllAccount = data.readString();
     ICallback removeAllCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     removeAllTask(removeAllAccount, removeAllCallback);
     handled = true;
     break;
	case 7:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String pauseAllAccount = data.readString();
     ICallback pauseAllCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     pauseAllTask(pauseAllAccount, pauseAllCallback);
     handled = true;
     break;
	case 8:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String resumeAllAccount = data.readString();
     ICallback resumeAllCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     resumeAllTask(resumeAllAccount, resumeAllCallback);
     handled = true;
     break;
	case 9:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String finishedAccount = data.readString();
     ICallback finishedCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     removeAllFinishedTask(finishedAccount, finishedCallback);
     handled = true;
     break;
	case 10:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
     String notFinishedAccount = data.readString();
     ICallback notFinishedCallback = ICallback$Stub.asInterface(data.readStrongBinder());
     removeAllNotFinishedTask(notFinishedAccount, notFinishedCallback);
     handled = true;
     break;
	case 11:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
   	 boolean onlyUse =false;
    if (data.readInt() != 0)
  	  onlyUse =true;

    setOnlyUseWifi(onlyUse);
    // Written only after setOnlyUseWifi returns, so the caller's readException succeeds only once
    // the value is set.
    reply.writeNoException();
    handled = true;
    break;
	case 12:

    	data.enforceInterface("cn.sybedor.android.kss.ITransService");
    boolean onlyUseWifi = isOnlyUseWifi();
    reply.writeNoException();
    // Encoded as 1/0 to match the proxy's non-zero check.
    reply.writeInt(onlyUseWifi?1:0);
    handled = true;
    break;

    }
    return handled;
  }
}
