package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side: a Binder that decodes incoming transactions and dispatches them to the abstract
 * methods a concrete service implements.
 */
public abstract class IAccountService$Stub extends Binder
  implements IAccountService
{
  private static final String DESCRIPTOR = "cn.sybedor.android.kss.IAccountService";

  public IAccountService$Stub()
  {
    // Registers this object under the descriptor, so queryLocalInterface in the same process
    // returns it.
    attachInterface(this, "cn.sybedor.android.kss.IAccountService");
  }

  /**
   * Returns null for a null binder. In the same process it returns the local object, so calls run
   * directly with no parceling. Otherwise it wraps the binder in a Proxy.
   */
  public static IAccountService asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.kss.IAccountService");
    if ((localInterface != null) && (localInterface instanceof IAccountService))
      return (IAccountService)localInterface;
    return new IAccountService$Stub$Proxy(binder);
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled = true;
    switch (code)
    {
    case 1:
      // Rejects a parcel whose interface token differs from the descriptor before any argument is
      // read.
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      // Java evaluates call arguments left to right, so these inline reads consume fields in the
      // order the proxy wrote them. Reordering parameters breaks the pairing.
      register(data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
      // One-way calls write nothing to the reply.
      break;
    case 2:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      requestRegMobileCode(data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 3:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      registerByPhoneNumber(data.readString(), data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 4:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      login(data.readString(), data.readString(), data.readInt() != 0, ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 5:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      loginByQQ(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 6:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      loginBySinaWeibo(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 7:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      initOathAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0, ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 8:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      initAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0);
      break;
    case 9:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      logout(data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 10:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      delete(data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 11:
    {
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      String currentAccount = getCurrentAccount();
      // Written before the result so the proxy's readException finds the no-exception marker
      // first.
      reply.writeNoException();
      reply.writeString(currentAccount);
      break;
    }
    case 12:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      updateUserInfo(data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    case 13:
    {
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      UserInfo userInfo = getUserInfo(data.readString());
      reply.writeNoException();
      if (userInfo != null)
      {
        // Writes 1 followed by the object, or 0 alone for null, matching the proxy's check.
        reply.writeInt(1);
        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return value.
        userInfo.writeToParcel(reply, 1);
        break;
      }
      reply.writeInt(0);
      break;
    }
    case 14:
    {
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      boolean logined = isLogined(data.readString());
      reply.writeNoException();
      reply.writeInt(logined ? 1 : 0);
      break;
    }
    case 15:
    {
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      Bundle accountList = getAccountList();
      reply.writeNoException();
      if (accountList != null)
      {
        reply.writeInt(1);
        accountList.writeToParcel(reply, 1);
        break;
      }
      reply.writeInt(0);
      break;
    }
    case 16:
    {
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      long userDataSize = getUserDataSize(data.readString());
      reply.writeNoException();
      reply.writeLong(userDataSize);
      break;
    }
    case 17:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      cleanUserData(data.readString(), data.readInt() != 0);
      break;
    case 18:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      registAuthExpiredListener(IAuthExpiredListener$Stub.asInterface(data.readStrongBinder()));
      break;
    case 19:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      unregistAuthExpiredListener(IAuthExpiredListener$Stub.asInterface(data.readStrongBinder()));
      break;
    case 20:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      registAccountListener(IAccountListener$Stub.asInterface(data.readStrongBinder()));
      break;
    case 21:
      data.enforceInterface("cn.sybedor.android.kss.IAccountService");
      unregistAccountListener(IAccountListener$Stub.asInterface(data.readStrongBinder()));
      break;
    // INTERFACE_TRANSACTION: reply with the interface descriptor
    case 1598968902:
      reply.writeString("cn.sybedor.android.kss.IAccountService");
      break;
    default:
      // Codes outside this switch go to Binder.onTransact, and its result becomes the return
      // value.
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
