/*
 * Extends Robolectric's change notices: after the usual notification, it walks the observer
 * registrations Robolectric keeps, read by reflection, and also dispatches to those registered on
 * a path strictly below the changed one within the same authority.
 */
package cn.sybedor.android;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of change notices that Robolectric leaves out: as Android does, a change of a
 * uri also reaches the observers registered on the uris below it (a cursor watching
 * .../vfile/7 hears a change of .../vfile). Robolectric only notifies the uri itself and the
 * observers above it that asked for descendants.
 */
@Implements(ContentResolver.class)
public class ObserverHost extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<Object> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri registered = ReflectionHelpers.getField(entry, "uri");
            ContentObserver registeredObserver = ReflectionHelpers.getField(entry, "observer");
            // The observer passed in is skipped; the trailing slash keeps siblings out: a change
            // of /vfile reaches /vfile/7 but neither /vfiles nor /vfile itself, which super has
            // already notified.
            if (registeredObserver != observer && uri.getAuthority() != null
                    && uri.getAuthority().equals(registered.getAuthority())
                    && registered.getPath() != null
                    && registered.getPath().startsWith(uri.getPath() + "/")) {
                registeredObserver.dispatchChange(false, uri);
            }
        }
    }
}
