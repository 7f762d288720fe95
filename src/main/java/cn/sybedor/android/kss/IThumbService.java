package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for the thumbnail service. Only getThumb waits for a reply; the other calls
 * return before the service has acted on them.
 */
public abstract interface IThumbService extends IInterface
{
  public abstract void config(long maxSize, int maxCount, String path, boolean enabled, int width, int height)
    throws RemoteException;

  public abstract void configNetwork(int networkType, boolean allowMobile, boolean allowRoaming)
    throws RemoteException;

  public abstract String getThumb(String path, int width, int height)
    throws RemoteException;

  public abstract void loadThumb(String path, String key, int width, int height, Bundle extras, boolean force)
    throws RemoteException;

  public abstract void syncThumb()
    throws RemoteException;
}
