/*
 * Sets up the application's thumb service: on connect it checks the interface descriptor, stores
 * the proxy, configures it and wraps it in an ImageCache; on disconnect it releases the cache and
 * clears both fields.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.sybedor.android.kss.IThumbService;
import cn.sybedor.cache.ImageCache;

import com.sybedor.log.Logger;

class ThumbServiceConnection implements ServiceConnection {
    ThumbServiceConnection(SybedorApplication a) {
        application = a;
    }

    final SybedorApplication application;

    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            String desc = service.getInterfaceDescriptor();
            // Any other descriptor is ignored, leaving both fields untouched.
            if (desc.equals(IThumbService.class.getName())) {
                IThumbService ts = IThumbService.Stub.asInterface(service);
                application.thumbService = ts;

                // 初始化 ThumbService
                ts.config(31457280L,
                        300,
                        null, false, 240,
                        240);
                ts.configNetwork(2, true, false);
                ts.configNetwork(0, true, true);
                // Built only after every config call succeeds; a RemoteException leaves
                // thumbService set with no cache.
                application.thumbLoader = new ImageCache(
                            application.getApplicationContext(), ts);
            }
        } catch (RemoteException e) {
            Logger.warn("KssApp", "Connect to KssService failed.", e);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // The check covers setups that failed or were skipped.
        if (application.thumbLoader != null) {
            application.thumbLoader.release();
            application.thumbLoader = null;
        }
        application.thumbService = null;
    }
}
