package cn.sybedor.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of starting and binding services, which Robolectric does not do by itself: each
 * startService/bindService intent the app sends is resolved against the manifest's intent filters
 * (as Android does for an app that targets an SDK below 21), the real service is created once,
 * start commands reach that instance, and its onBind binder is handed to the connection on the
 * main looper.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

    private static final Map<ComponentName, Service> running = new HashMap<>();
    private static Application owner;
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = resolve(intent);
        if (name != null) {
            Service service = service(name);
            int id = ++startId;
            post(() -> service.onStartCommand(intent, 0, id));
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        IBinder binder = service(name).onBind(intent);
        post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        Service service = running.remove(resolve(intent));
        if (service != null) {
            service.onDestroy();
        }
        return service != null;
    }

    /**
     * Android matches a broadcast with content data against filters that name data types by the
     * type the provider gives for the data; Robolectric matches only a type set on the intent.
     * (KssService's sync broadcasts reach their receivers that way.)
     */
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (intent.getType() == null && "content".equals(intent.getScheme())) {
            intent = new Intent(intent).setDataAndType(intent.getData(),
                    intent.resolveType(RuntimeEnvironment.getApplication()));
        }
        super.sendBroadcast(intent);
    }

    /** The service that Android would create for this intent, made once. */
    public static synchronized Service service(ComponentName name) {
        if (owner != RuntimeEnvironment.getApplication()) {
            reset();
            owner = RuntimeEnvironment.getApplication();
        }
        Service service = running.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, null).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, service);
        }
        return service;
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Forgets the previous test's services. Robolectric calls no @Resetter of a shadow named in
     * robolectric.properties, so service() calls this when a new test's application asks.
     */
    public static synchronized void reset() {
        running.clear();
        startId = 0;
    }
}
