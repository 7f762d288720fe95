/*
 * Receives the binding to the account service for SybedorApplication. On connect it stores the
 * service proxy, wakes a thread waiting on the application's monitor, sets up logging for the
 * current account, registers the application's account listener and sends an analytics event. On
 * disconnect it drops the proxy.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.sybedor.android.collect.AnalyticsTracker;
import cn.sybedor.android.kss.IAccountService;

import com.sybedor.log.LogManager;
import com.sybedor.log.Logger;

class ApplicationAccountConnection implements ServiceConnection {
    ApplicationAccountConnection(SybedorApplication a) {
        application = a;
    }

    final SybedorApplication application;

    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.info("KssApp", "AccountService connected");
        // The flag and the stub are set before notify, so a woken waiter already sees them. Any
        // exception from notify is ignored.
        application.accountBound = true;
        // asInterface wraps the raw binder as an IAccountService that the rest of the application
        // calls through.
        application.accountService = IAccountService.Stub.asInterface(service);
        try {
            // notify needs the application's monitor held, hence the synchronized block; it wakes
            // one thread waiting on that monitor.
            synchronized (application) {
                application.notify();
            }
        } catch (Exception e) {
        }
        // Failures in log setup are ignored, so listener registration and analytics still run.
        try {
            LogManager.init(application,
                    application.accountService.getCurrentAccount());
        } catch (Exception e) {
        }
        // A remote failure here is only logged; the stored service stays in place and the
        // analytics call below still runs.
        try {
            application.accountService.registAccountListener(application.accountListener);
        } catch (RemoteException e) {
            Logger.warn("KssApp", e);
        }
        AnalyticsTracker.trackEventAsync(application, null);
    }

    public void onServiceDisconnected(ComponentName name) {
        Logger.info("KssApp", "AccountService disconnected");
        // Only the service is cleared; accountBound is left as it was.
        application.accountService = null;
    }
}
