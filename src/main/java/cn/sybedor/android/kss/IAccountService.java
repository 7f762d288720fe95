/*
 * Defines a cross-process account service over Android Binder. Callers get an IAccountService from
 * Stub.asInterface, which returns the local object when it lives in the same process and otherwise
 * wraps the binder in Stub.Proxy. Proxy writes an interface token, the arguments and a numeric
 * transaction code into a Parcel. Stub.onTransact checks the token, reads the arguments back in
 * the same order and calls the abstract method that a concrete subclass supplies. Codes 11, 13,
 * 14, 15 and 16 block for a reply; every other call is one-way. Code numbers, argument order and
 * field encoding form a wire contract that both sides must keep in step.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Contract shared by the service and its remote callers. One-way methods return nothing, so their
 * outcomes can reach the caller only through the ICallback or listener binders they are given.
 */
public interface IAccountService
  extends IInterface
{
  /**
   * Sent one-way with no callback, so the caller learns nothing about whether the data was
   * cleaned. The boolean travels as an int.
   */
  public abstract void cleanUserData(String account, boolean deleteUserData)
    throws RemoteException;

  public abstract void delete(String account, ICallback callback)
    throws RemoteException;

  /**
   * Returns null when the service has no Bundle to give. Proxy keeps that null apart from an empty
   * Bundle by writing a presence flag ahead of the body.
   */
  public abstract Bundle getAccountList()
    throws RemoteException;

  public abstract String getCurrentAccount()
    throws RemoteException;

  /**
   * The size travels as a long in both directions, so neither end narrows it to an int.
   */
  public abstract long getUserDataSize(String account)
    throws RemoteException;

  public abstract UserInfo getUserInfo(String account)
    throws RemoteException;

  /**
   * Takes no callback, unlike initOathAccount, so once the one-way call is sent the caller has no
   * channel for a result. Both trailing booleans are encoded as ints in declaration order.
   */
  public abstract void initAccount(String account, String consumerKey, String consumerSecret, String userToken, String userSecret, boolean useAppFolder, boolean cur)
    throws RemoteException;

  public abstract void initOathAccount(String account, String consumerKey, String consumerSecret, String accessToken, String accessSecret, boolean useAppFolder, boolean cur, ICallback callback)
    throws RemoteException;

  public abstract boolean isLogined(String account)
    throws RemoteException;

  public abstract void login(String account, String password, boolean cur, ICallback callback)
    throws RemoteException;

  public abstract void loginByQQ(String account, String qqToken, String openId, boolean cur, ICallback callback)
    throws RemoteException;

  public abstract void loginBySinaWeibo(String account, String weiboToken, String uid, boolean cur, ICallback callback)
    throws RemoteException;

  public abstract void logout(String account, ICallback callback)
    throws RemoteException;

  /**
   * Only the listener's binder crosses the process boundary. Whatever matching the service does
   * when it unregisters a listener can therefore rely only on that binder.
   */
  public abstract void registAccountListener(IAccountListener listener)
    throws RemoteException;

  public abstract void registAuthExpiredListener(IAuthExpiredListener listener)
    throws RemoteException;

  public abstract void register(String account, String password, ICallback callback)
    throws RemoteException;

  public abstract void registerByPhoneNumber(String account, String password, String mobileCode, ICallback callback)
    throws RemoteException;

  public abstract void requestRegMobileCode(String phoneNumber, ICallback callback)
    throws RemoteException;

  public abstract void unregistAccountListener(IAccountListener listener)
    throws RemoteException;

  public abstract void unregistAuthExpiredListener(IAuthExpiredListener listener)
    throws RemoteException;

  public abstract void updateUserInfo(String account, ICallback callback)
    throws RemoteException;

  /**
   * Service-side base class: a concrete subclass implements the interface methods, and this class
   * turns incoming transactions into calls on them.
   */
  public static abstract class Stub extends Binder
    implements IAccountService
  {
    /**
     * The same text serves as the token Proxy writes, the value enforceInterface checks, and the
     * key for attachInterface and queryLocalInterface. Every inline copy must match it exactly.
     */
    private static final String DESCRIPTOR = "cn.sybedor.android.kss.IAccountService";

    public Stub()
    {
      // Registers this object under the descriptor, so a queryLocalInterface call in the same
      // process returns it instead of a proxy.
      attachInterface(this, "cn.sybedor.android.kss.IAccountService");
    }

    /**
     * In-process callers get the Stub itself, so calls run as direct Java calls on the caller's
     * thread with no parceling, and one-way methods finish before they return. Only a binder from
     * another process gets a Proxy.
     */
    public static IAccountService asInterface(IBinder binder)
    {
      // A null binder, such as one from a service that refused to bind, yields null rather than a
      // Proxy.
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.kss.IAccountService");
      // The instanceof check keeps a different interface registered under the same descriptor from
      // being cast to this type.
      if ((localInterface != null) && (localInterface instanceof IAccountService))
        return (IAccountService)localInterface;
      return new IAccountService.Stub.Proxy(binder);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Returns true for every code handled here, or Binder's answer for any other code. One-way
     * cases never write to reply, because their Proxy methods pass no reply parcel.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case 1:
        // The token is the first field in the parcel, so it must be read before any argument. A
        // caller that wrote a different token is rejected before any method runs.
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // Java evaluates arguments left to right, so the reads take account, password and then the
        // callback binder, the exact order in which Proxy.register wrote them.
        register(data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 2:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        requestRegMobileCode(data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 3:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        registerByPhoneNumber(data.readString(), data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 4:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // The flag is read with readInt() != 0, so any nonzero int counts as true, not only the 1
        // that Proxy writes.
        login(data.readString(), data.readString(), data.readInt() != 0, ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 5:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        loginByQQ(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 6:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        loginBySinaWeibo(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 7:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // useAppFolder and cur are both plain ints. Swapping their write order in Proxy would
        // silently swap the two flags instead of failing.
        initOathAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0, ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 8:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // Reads the same five strings and two flags as case 7 but no binder, which matches
        // initAccount having no callback.
        initAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0);
        break;
      case 9:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        logout(data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 10:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        delete(data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 11:
      {
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        String currentAccount = getCurrentAccount();
        // The status must precede the result. Proxy calls readException before readString, and a
        // missing status would shift every later read.
        reply.writeNoException();
        reply.writeString(currentAccount);
        break;
      }
      case 12:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        updateUserInfo(data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      case 13:
      {
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        UserInfo userInfo = getUserInfo(data.readString());
        reply.writeNoException();
        // A nullable parcelable is sent as flag 1 followed by the body, or flag 0 alone. Example:
        // if getUserInfo returns null, the reply holds the status and then 0, and Proxy returns
        // null without calling CREATOR.
        if (userInfo != null)
        {
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a return value.
          userInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          // Breaking here keeps the 0 flag below from being appended after the body.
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
        // Encodes true as 1 and false as 0. Proxy.isLogined treats any nonzero value as true.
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
          // Same presence-flag encoding as case 13. Proxy.getAccountList reads the flag and then
          // uses Bundle.CREATOR.
          accountList.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
        // The long takes eight bytes, so Proxy must read it with readLong. readInt would read only
        // part of it.
        reply.writeLong(userDataSize);
        break;
      }
      case 17:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // The second field is the deleteUserData flag, decoded as nonzero meaning true.
        cleanUserData(data.readString(), data.readInt() != 0);
        break;
      case 18:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // The listener arrives as a binder and is wrapped through
        // IAuthExpiredListener.Stub.asInterface before the implementation sees it.
        registAuthExpiredListener(IAuthExpiredListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case 19:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        unregistAuthExpiredListener(IAuthExpiredListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case 20:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        // Same flow as case 18, but with IAccountListener.
        registAccountListener(IAccountListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case 21:
        data.enforceInterface("cn.sybedor.android.kss.IAccountService");
        unregistAccountListener(IAccountListener.Stub.asInterface(data.readStrongBinder()));
        break;
      // Replies with the interface descriptor.
      case INTERFACE_TRANSACTION:
        reply.writeString("cn.sybedor.android.kss.IAccountService");
        break;
      default:
        // Codes not listed here fall back to Binder, whose result becomes the return value. A code
        // from a newer client that this Stub doesn't know therefore does not run any account
        // method.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    /**
     * Client side: packs arguments into a Parcel and sends them to the remote service. In each method,
     * the write order and transaction code must match the read order and case in
     * IAccountService.Stub.onTransact. Otherwise the service reads the wrong fields or runs the wrong
     * method.
     */
    static class Proxy
      implements IAccountService
    {
      /**
       * The binder that asInterface received. Every transaction from this Proxy goes through it,
       * and it is never reassigned.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder()
      {
        // Returns the remote binder, not this wrapper. Passing the proxy on to another call sends
        // along the original service binder.
        return this.mRemote;
      }

      @Override
      public void cleanUserData(String account, boolean deleteUserData)
        throws RemoteException
      {
        // Takes a parcel from the system pool. The finally block returns it even when writing or
        // transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          // Written after the account, which is the order case 17 reads the fields in.
          data.writeInt(deleteUserData ? 1 : 0);
          // transact returns without waiting and no reply parcel is passed.
          // Exceptions thrown by the service do not reach this caller.
          this.mRemote.transact(17, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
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
          // A null callback is written as a null binder, so the service sees no callback instead
          // of this call failing.
          IBinder binder = callback != null ? callback.asBinder() : null;
          data.writeStrongBinder(binder);
          this.mRemote.transact(10, data, null, IBinder.FLAG_ONEWAY);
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
        // Blocking calls need a second parcel for the reply. One-way methods obtain only the data
        // parcel.
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          // Flags 0 make this a synchronous call: the thread waits until the service's onTransact
          // has returned and filled in the reply.
          this.mRemote.transact(15, data, reply, 0);
          // Consumes the status header the service wrote with writeNoException. If the service
          // wrote an exception instead, it is rethrown here and the value below is never read.
          reply.readException();
          // Presence flag from case 15: 0 means the service returned null.
          if (reply.readInt() != 0)
          {
            return (Bundle)Bundle.CREATOR.createFromParcel(reply);
          }
          return null;
        }
        finally
        {
          // Both parcels go back to the pool on every path, including after readException throws.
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
          // The service may have written a null string, so this may return null.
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
       * Not part of IAccountService. It returns the same descriptor text the Stub registers and
       * the proxies write as their token.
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
          // Reads the eight-byte value that case 16 wrote with writeLong.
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
          // Example: a reply of status then 1 then a body gives a UserInfo from CREATOR, while
          // status then 0 gives null.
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
      public void initAccount(String account, String consumerKey, String consumerSecret, String userToken, String userSecret, boolean useAppFolder, boolean cur)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          data.writeString(consumerKey);
          data.writeString(consumerSecret);
          data.writeString(userToken);
          data.writeString(userSecret);
          data.writeInt(useAppFolder ? 1 : 0);
          data.writeInt(cur ? 1 : 0);
          // Same field order as case 8: five strings, then useAppFolder and cur as ints, with no
          // binder.
          this.mRemote.transact(8, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      @Override
      public void initOathAccount(String account, String consumerKey, String consumerSecret, String accessToken, String accessSecret, boolean useAppFolder, boolean cur, ICallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          data.writeString(consumerKey);
          data.writeString(consumerSecret);
          data.writeString(accessToken);
          data.writeString(accessSecret);
          data.writeInt(useAppFolder ? 1 : 0);
          data.writeInt(cur ? 1 : 0);
          // The callback binder comes last, after both flags, which matches the last read in case
          // 7.
          IBinder binder = callback != null ? callback.asBinder() : null;
          data.writeStrongBinder(binder);
          this.mRemote.transact(7, data, null, IBinder.FLAG_ONEWAY);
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
        // Stays false unless the service replies with a nonzero int. Example: a reply of 0 returns
        // false, and 1 returns true.
        boolean logined = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          this.mRemote.transact(14, data, reply, 0);
          // Any exception the service wrote is rethrown before the flag is read, so an error never
          // shows up as false.
          reply.readException();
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
      public void login(String account, String password, boolean cur, ICallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          data.writeString(password);
          // Written before the binder, because case 4 reads the int before readStrongBinder.
          data.writeInt(cur ? 1 : 0);
          IBinder binder = callback != null ? callback.asBinder() : null;
          data.writeStrongBinder(binder);
          // The login result cannot come back through this call. It can only arrive through the
          // callback binder, if one was given.
          this.mRemote.transact(4, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      @Override
      public void loginByQQ(String account, String qqToken, String openId, boolean cur, ICallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          data.writeString(qqToken);
          data.writeString(openId);
          // Same layout as login with one more string: account, qqToken, openId, then the flag and
          // the binder.
          data.writeInt(cur ? 1 : 0);
          IBinder binder = callback != null ? callback.asBinder() : null;
          data.writeStrongBinder(binder);
          this.mRemote.transact(5, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      @Override
      public void loginBySinaWeibo(String account, String weiboToken, String uid, boolean cur, ICallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          data.writeString(weiboToken);
          data.writeString(uid);
          // The flag comes after the two identity strings, which matches the reads in case 6.
          data.writeInt(cur ? 1 : 0);
          IBinder binder = callback != null ? callback.asBinder() : null;
          data.writeStrongBinder(binder);
          this.mRemote.transact(6, data, null, IBinder.FLAG_ONEWAY);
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
          // One-way like delete and updateUserInfo. Each writes the account and then a possibly
          // null callback binder.
          this.mRemote.transact(9, data, null, IBinder.FLAG_ONEWAY);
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
          // Registration carries no other fields, just the token and the listener's binder, which
          // may be null.
          IBinder binder = listener != null ? listener.asBinder() : null;
          data.writeStrongBinder(binder);
          this.mRemote.transact(20, data, null, IBinder.FLAG_ONEWAY);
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
          // Code 18 registers and code 19 unregisters this listener type. Mixing them up would
          // turn a registration into a removal.
          this.mRemote.transact(18, data, null, IBinder.FLAG_ONEWAY);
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
          // Code 1 here must stay paired with case 1 in onTransact. A renumbering on only one side
          // would route the call to a different method.
          this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      @Override
      public void registerByPhoneNumber(String account, String password, String mobileCode, ICallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.kss.IAccountService");
          data.writeString(account);
          data.writeString(password);
          // The mobileCode is the third string and comes after the password, just as case 3 reads
          // it.
          data.writeString(mobileCode);
          IBinder binder = callback != null ? callback.asBinder() : null;
          data.writeStrongBinder(binder);
          this.mRemote.transact(3, data, null, IBinder.FLAG_ONEWAY);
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
          // Only the phone number and the callback are sent. Any code the service produces can
          // reach the caller only through the callback.
          this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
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
          // Code 21 is the counterpart of code 20. Only the binder is sent, so it is the one value
          // that can tie this call to the earlier registration.
          this.mRemote.transact(21, data, null, IBinder.FLAG_ONEWAY);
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
          // Code 19 is the counterpart of code 18 and is sent with the same binder-only layout.
          this.mRemote.transact(19, data, null, IBinder.FLAG_ONEWAY);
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
          // Code 12 sits between the blocking codes 11 and 13 but is one-way. Refreshed user data
          // can only be read afterwards through getUserInfo, or reported through the callback.
          this.mRemote.transact(12, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
