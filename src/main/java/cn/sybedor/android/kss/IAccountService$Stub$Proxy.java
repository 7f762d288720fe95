package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side: packs arguments into a Parcel and sends them to the remote service. In each method,
 * the write order and transaction code must match the read order and case in
 * IAccountService$Stub.onTransact. Otherwise the service reads the wrong fields or runs the wrong
 * method.
 */
class IAccountService$Stub$Proxy
  implements IAccountService
{
  private IBinder mRemote;

  IAccountService$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  @Override
  public IBinder asBinder()
  {
    return this.mRemote;
  }

  @Override
  public void cleanUserData(String account, boolean flag)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      // Every call starts with the descriptor token. The stub's enforceInterface checks it before
      // reading anything else.
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      // Booleans travel as int 1 or 0, and the stub treats any nonzero value as true.
      data.writeInt(flag ? 1 : 0);
      // Flag 1 is FLAG_ONEWAY. transact returns without waiting and no reply parcel is passed.
      // Exceptions thrown by the service do not reach this caller.
      this.mRemote.transact(17, data, null, 1);
    }
    finally
    {
      // Recycled in finally so the pooled parcel goes back to the pool even when transact throws.
      data.recycle();
    }
  }

  @Override
  public void delete(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      // A null callback is sent as a null binder, and the stub's asInterface turns it back into a
      // null ICallback.
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(10, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public Bundle getAccountList()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      this.mRemote.transact(15, data, reply, 0);
      // Rethrows an exception the service recorded in the reply. This must come before reading the
      // result, because the exception header sits ahead of the result in the parcel.
      reply.readException();
      // A leading 0 marks a null Bundle. Any other value means the Bundle's contents follow.
      if (reply.readInt() != 0)
      {
        return (Bundle)Bundle.CREATOR.createFromParcel(reply);
      }
      return null;
    }
    finally
    {
      // Both parcels are recycled on every path, including when readException throws.
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public String getCurrentAccount()
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      this.mRemote.transact(11, data, reply, 0);
      reply.readException();
      // A null string written by the service comes back as null.
      String currentAccount = reply.readString();
      return currentAccount;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  /**
   * Must equal the token written by every call here and checked by the stub.
   */
  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.kss.IAccountService";
  }

  @Override
  public long getUserDataSize(String account)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      this.mRemote.transact(16, data, reply, 0);
      reply.readException();
      // Read as a long to match writeLong in the stub's case 16. Mixing widths would misread the
      // reply.
      long size = reply.readLong();
      return size;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public UserInfo getUserInfo(String account)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      this.mRemote.transact(13, data, reply, 0);
      reply.readException();
      // Same null marker as getAccountList: 0 means no UserInfo was sent.
      if (reply.readInt() != 0)
      {
        return (UserInfo)UserInfo.CREATOR.createFromParcel(reply);
      }
      return null;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void initAccount(String first, String second, String third, String fourth, String fifth, boolean firstFlag, boolean secondFlag)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      data.writeString(fourth);
      data.writeString(fifth);
      data.writeInt(firstFlag ? 1 : 0);
      data.writeInt(secondFlag ? 1 : 0);
      this.mRemote.transact(8, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void initOathAccount(String first, String second, String third, String fourth, String fifth, boolean firstFlag, boolean secondFlag, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      data.writeString(fourth);
      data.writeString(fifth);
      data.writeInt(firstFlag ? 1 : 0);
      data.writeInt(secondFlag ? 1 : 0);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(7, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public boolean isLogined(String account)
    throws RemoteException
  {
    boolean logined = false;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      this.mRemote.transact(14, data, reply, 0);
      reply.readException();
      // Any nonzero value counts as logged in.
      int result = reply.readInt();
      if (result != 0)
        logined = true;
      return logined;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void login(String account, String password, boolean flag, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      data.writeString(password);
      data.writeInt(flag ? 1 : 0);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(4, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void loginByQQ(String first, String second, String third, boolean flag, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      data.writeInt(flag ? 1 : 0);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(5, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void loginBySinaWeibo(String first, String second, String third, boolean flag, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      data.writeInt(flag ? 1 : 0);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(6, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void logout(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(9, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void registAccountListener(IAccountListener listener)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      IBinder binder = listener != null ? listener.asBinder() : null;
      data.writeStrongBinder(binder);
      // Codes 20 and 21 register and unregister account listeners. Codes 18 and 19 do the same for
      // auth-expired listeners.
      this.mRemote.transact(20, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void registAuthExpiredListener(IAuthExpiredListener listener)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      IBinder binder = listener != null ? listener.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(18, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void register(String account, String password, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      data.writeString(password);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(1, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void registerByPhoneNumber(String first, String second, String third, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(first);
      data.writeString(second);
      data.writeString(third);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(3, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void requestRegMobileCode(String phoneNumber, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(phoneNumber);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(2, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void unregistAccountListener(IAccountListener listener)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      IBinder binder = listener != null ? listener.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(21, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void unregistAuthExpiredListener(IAuthExpiredListener listener)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      IBinder binder = listener != null ? listener.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(19, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  @Override
  public void updateUserInfo(String account, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
      data.writeString(account);
      IBinder binder = callback != null ? callback.asBinder() : null;
      data.writeStrongBinder(binder);
      this.mRemote.transact(12, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }
}
