package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface shared by a client proxy and a service stub. Every void method here is sent
 * one-way, so it returns before the service acts. Any result reaches the caller only through the
 * ICallback or listener passed in.
 */
public interface IAccountService
  extends IInterface
{
  public abstract void cleanUserData(String account, boolean flag)
    throws RemoteException;

  public abstract void delete(String account, ICallback callback)
    throws RemoteException;

  public abstract Bundle getAccountList()
    throws RemoteException;

  public abstract String getCurrentAccount()
    throws RemoteException;

  public abstract long getUserDataSize(String account)
    throws RemoteException;

  public abstract UserInfo getUserInfo(String account)
    throws RemoteException;

  /**
   * Parameter order is the wire order. The stub reads the five strings, then the two flags, in
   * this same sequence.
   */
  public abstract void initAccount(String first, String second, String third, String fourth, String fifth, boolean firstFlag, boolean secondFlag)
    throws RemoteException;

  public abstract void initOathAccount(String first, String second, String third, String fourth, String fifth, boolean firstFlag, boolean secondFlag, ICallback callback)
    throws RemoteException;

  public abstract boolean isLogined(String account)
    throws RemoteException;

  public abstract void login(String account, String password, boolean flag, ICallback callback)
    throws RemoteException;

  public abstract void loginByQQ(String first, String second, String third, boolean flag, ICallback callback)
    throws RemoteException;

  public abstract void loginBySinaWeibo(String first, String second, String third, boolean flag, ICallback callback)
    throws RemoteException;

  public abstract void logout(String account, ICallback callback)
    throws RemoteException;

  public abstract void registAccountListener(IAccountListener listener)
    throws RemoteException;

  public abstract void registAuthExpiredListener(IAuthExpiredListener listener)
    throws RemoteException;

  public abstract void register(String account, String password, ICallback callback)
    throws RemoteException;

  public abstract void registerByPhoneNumber(String first, String second, String third, ICallback callback)
    throws RemoteException;

  public abstract void requestRegMobileCode(String phoneNumber, ICallback callback)
    throws RemoteException;

  public abstract void unregistAccountListener(IAccountListener listener)
    throws RemoteException;

  public abstract void unregistAuthExpiredListener(IAuthExpiredListener listener)
    throws RemoteException;

  public abstract void updateUserInfo(String account, ICallback callback)
    throws RemoteException;
}
