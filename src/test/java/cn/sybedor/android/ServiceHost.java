/*
 * Shadows the context's service calls: resolve picks the component, service creates one instance
 * per component and keeps it in the static running map, and start commands and bind results are
 * posted to the main looper, so they arrive only when the test idles it. end and reset take
 * instances out and destroy them; all access to running holds the class lock.
 */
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
import cn.sybedor.android.kss.KssService;
import cn.sybedor.android.kss.KssServiceListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting and binding services, which Robolectric does not do by itself: each
 * startService/bindService intent the app sends is resolved against the manifest's intent filters
 * (as Android does for an app that targets an SDK below 21), the real service is created once,
 * start commands reach that instance, and its onBind binder is handed to the connection on the
 * main looper. When the test's app ends, so do its services (End).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

    /**
     * Shared by every context of the app; emptied only by end and reset.
     */
    private static final Map<ComponentName, Service> running = new HashMap<>();
    /**
     * Counts start commands; the first after reset gets 1.
     */
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = resolve(intent);
        // Nothing resolved: no service is made and null is returned, as startService does on a
        // device.
        if (name != null) {
            // Created now, onCreate included, while onStartCommand waits for the main looper.
            Service service = service(name);
            // Taken before posting, so each command keeps its own number even if more starts come
            // before the looper runs.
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
        // onBind runs on every bind, immediately; only the hand-over to the connection is
        // deferred.
        IBinder binder = service(name).onBind(intent);
        post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    /**
     * Does nothing: the service stays in running until stopService, end or reset.
     */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        // Returns false when the intent resolves to nothing or its service is not running.
        return end(resolve(intent));
    }

    /**
     * Ends the service with onDestroy. KssService stops itself only once none of its sub-services
     * has work left (KssService.doTryStop), and its syncs and transfers write from their own
     * threads, which in this one JVM would go on writing into the next test's providers; so it
     * first gets up to 10 s to get there, still running.
     */
    private static boolean end(ComponentName name) {
        // Read under the lock but waited on outside it, so service() and other callers are not
        // blocked during the wait.
        Service service;
        synchronized (ServiceHost.class) {
            service = running.get(name);
        }
        long end = System.currentTimeMillis() + 10000;
        // Each round idles the main looper for 100 ms of app time; a KssService still busy after
        // 10 s of wall time is destroyed anyway, any other service at once.
        while (service instanceof KssService && busy((KssService) service) && System.currentTimeMillis() < end) {
            Start.idle(100);
        }
        synchronized (ServiceHost.class) {
            // Removed before onDestroy, so while onDestroy runs the component no longer counts as
            // running.
            running.remove(name);
        }
        if (service != null) {
            service.onDestroy();
        }
        return service != null;
    }

    /**
     * True when any value in KssService's private mSubServices map reports needKeepService other
     * than 0; an empty map means not busy.
     */
    private static boolean busy(KssService kss) {
        Map<?, ?> subs = ReflectionHelpers.getField(kss, "mSubServices");
        for (Object sub : subs.values()) {
            if (((KssServiceListener) sub).needKeepService() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Android matches a broadcast with content data against filters that name data types by the
     * type the provider gives for the data; Robolectric matches only a type set on the intent.
     * (KssService's sync broadcasts reach their receivers that way.)
     */
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // A copy, so the caller's intent is left untouched; if the provider gives no type, the
        // type stays null.
        if (intent.getType() == null && "content".equals(intent.getScheme())) {
            intent = new Intent(intent).setDataAndType(intent.getData(),
                    intent.resolveType(RuntimeEnvironment.getApplication()));
        }
        super.sendBroadcast(intent);
    }

    /** The service that Android would create for this intent, made once. */
    public static synchronized Service service(ComponentName name) {
        // Holds the class lock like every other user of running; buildService(...).create() runs
        // onCreate before the instance is stored.
        Service service = running.get(name);
        if (service == null) {
            try {
                // A class that is not a Service fails in asSubclass with ClassCastException.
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
        // An explicit component is used as given, without checking the manifest.
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        // Implicit intents go through the manifest's filters; null when no service matches.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Runnable r) {
        // Posted tasks run in posting order once the main looper is idled.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Ends the services still running, as the end of the app's process does. Called when the
     * test's app ends (Robolectric calls no @Resetter of a shadow named in robolectric.properties).
     */
    public static void reset() {
        List<ComponentName> names;
        synchronized (ServiceHost.class) {
            // Names are copied under the lock and ended outside it, since end removes entries and
            // may wait.
            names = new ArrayList<>(running.keySet());
        }
        for (ComponentName name : names) {
            end(name);
        }
        // So the next app's first start command gets id 1.
        startId = 0;
    }

    /**
     * The end of each test's app: Robolectric calls Application.onTerminate then, while the app's
     * receivers, providers and server are still there, and its services end with it.
     */
    @Implements(Application.class)
    public static class End extends ShadowApplication {
        /**
         * Replaces the shadowed onTerminate with reset, ending every running service.
         */
        @Implementation
        protected void onTerminate() {
            reset();
        }
    }
}
