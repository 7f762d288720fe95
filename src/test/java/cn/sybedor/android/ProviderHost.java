/*
 * Replaces the call that runs Application.onCreate: first the static sMap fields of three data
 * classes are set to null, then every provider the package declares is instantiated, attached and
 * registered under each of its authorities, and only then does the application's onCreate run.
 */
package cn.sybedor.android;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import cn.sybedor.android.kss.KssFolder;
import cn.sybedor.android.kss.KssShareFolder;
import cn.sybedor.android.kss.KssShareUser;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting the app's process that Robolectric leaves out by default: as Android
 * does, the providers of the manifest are created (attachInfo, hence onCreate) and registered
 * before Application.onCreate. AppContextProvider relies on it. Each test's app is a new process,
 * so the data layer's caches start empty, as static fields of a new process do.
 */
@Implements(Instrumentation.class)
public class ProviderHost extends ShadowInstrumentation {

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        // Done before any provider is attached, so nothing a provider sets up while it is created
        // gets cleared afterwards.
        for (Class<?> cache : new Class<?>[] {KssFolder.class, KssShareFolder.class, KssShareUser.class}) {
            ReflectionHelpers.setStaticField(cache, "sMap", null);
        }
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        // A package declaring no providers yields null here, which is treated as none.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            // Needs a public no-argument constructor; reflection failures propagate and fail the
            // test.
            ContentProvider provider = (ContentProvider) Class.forName(info.name)
                    .getDeclaredConstructor().newInstance();
            provider.attachInfo(app, info);
            // One declaration may list several authorities separated by semicolons; each is mapped
            // to the same instance.
            for (String authority : info.authority.split(";")) {
                ShadowContentResolver.registerProviderInternal(authority, provider);
            }
        }
        app.onCreate();
    }
}
