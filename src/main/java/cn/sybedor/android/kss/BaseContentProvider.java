package cn.sybedor.android.kss;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import cn.sybedor.android.utils.ReflectUtils;

import com.sybedor.log.Logger;

abstract class BaseContentProvider extends ContentProvider {
    /**
     * Shared by every subclass and set by attachInfo or initAuthority, so the provider attached
     * last decides the value.
     */
    private static String sAuthority;
    
    /**
     * Takes the insert logic.<p>
     * {@link #insert(Uri, ContentValues)} invokes this method
     * or {@link #call(String, String, Bundle)} based on the return of {@link #isCallUri(Uri)}.<br> 
     * It is only invoked when {@link #isCallUri(Uri)} returns false.
     * @param uri Uri request to insert a new row.
     * @param values The data will used to insert a new row.
     * @return Uri for the newly inserted item.  
     */
    public abstract Uri insertItem(Uri uri, ContentValues values);
    
    private static byte[] marshallBundle(Bundle in) {
        if (in == null)
            return null;

        Parcel arg = Parcel.obtain();
        try {
            in.writeToParcel(arg, 0);

            return arg.marshall();
        } finally {
            // The parcel goes back to the pool even when writing fails.
            arg.recycle();
        }
    }

    private static Bundle unmarshallBundle(byte[] marshalled) {
        if (marshalled == null)
            return null;

        Parcel arg = Parcel.obtain();
        try {
            arg.unmarshall(marshalled, 0, marshalled.length);
            // unmarshall leaves the position at the end of the data. Without rewinding,
            // createFromParcel would read nothing.
            arg.setDataPosition(0);
            return Bundle.CREATOR.createFromParcel(arg);
        } finally {
            arg.recycle();
        }
    }
    
    private static ContentValues buildCallValues(String method, String args,
            Bundle bundle) {
        ContentValues result = new ContentValues();
        result.put("call_method", method);
        result.put("call_arg", args);
        if (bundle != null) {
            result.put("call_bundle", marshallBundle(bundle));
        }

        return result;
    }
    

    public static Bundle callProvider(ContentResolver client, Uri uri,
            String method, String args, Bundle bundle) {
        Bundle result = null;
        boolean callSuccess = false;
        try {
            // ContentResolver.call exists only from API 11, so it is reached through reflection.
            // An older platform, or any failure in the call, falls back to an insert.
            if (Build.VERSION.SDK_INT > 10) {
                result = (Bundle) ReflectUtils.invoke(client, "call",
                        uri, method, args, bundle);
                callSuccess = true;
            }
        } catch (Throwable e) {
            // Ignore
        }
        
        // Fall back to an insert carrying the call data
        if (!callSuccess) {
            // The insert carries the call under the call_method, call_arg and call_bundle keys.
            // insert() below routes these to call() when isCallUri is true. This path always
            // returns null.
            ContentValues values = buildCallValues(method, args, bundle);            
            client.insert(uri, values);
        }
        return result;
    }
    
    public static String getAuthority() {
        // Null until the framework attaches a provider or initAuthority runs.
        if (sAuthority == null) {
            throw new RuntimeException(
                    "The method must call after class instantiated by framework.");
        }

        return sAuthority;
    }
    
    public static void initAuthority(Context context, Class<?> cls) {
        // Does nothing once an authority is known.
        if (sAuthority != null)
            return;
        
        ProviderInfo[] providers = null;
        try {
            providers = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers; 
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("AbsContentProvider", 
                    "Failed get Package info.", e);
        }
        
        ProviderInfo me = null;
        if (providers != null) {
            String name = cls.getName();
            // Picks the manifest entry whose class name equals cls. A failed package lookup also
            // ends in the exception below.
            for (int i = 0; i < providers.length; ++i) {
                if (name.equals(providers[i].name)) {
                    me = providers[i];
                    break;
                }
            }
        }
        
        if (me != null) {
            sAuthority = me.authority;
        } else {
            throw new IllegalArgumentException(
                    "Not found the definition for this Provider in AndroidManifest.xml.");
        }
    }
    
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Match the authority
        sAuthority = info.authority;
        super.attachInfo(context, info);
    }
    
    /**
     * Subclass may override this method to modify the return value {@link #insert(Uri, ContentValues)}.
     * @param uri The value will be same as {@link #insert(Uri, ContentValues)} method.
     * @return If this method returns true then {@link #insert(Uri, ContentValues)}
     *         hands the values to {@link #call(String, String, Bundle)}.
     */
    protected boolean isCallUri(Uri uri) {
        return false;
    }
    
    /**
     * Subclass may override this method to take the call logic.<p>
     * When {@link #isCallUri(Uri)} returns true, this method will be called
     * by {@link #insert(Uri, ContentValues)}.
     * @param method The param for {@link #callProvider} method.
     * @param args The param for {@link #callProvider} method.
     * @param bundle The param for {@link #callProvider} method.
     * @return The return value will be same to {@link #callProvider}
     */
    @Override
    public Bundle call(String method, String args, Bundle bundle) {
        return null;
    }
    
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri result = null; 
        if (isCallUri(uri)) {
            call(values.getAsString("call_method"),
                    values.getAsString("call_arg"),
                    unmarshallBundle(values.getAsByteArray("call_bundle")));
        } else {
            result = insertItem(uri, values);
        }
        
        return result;
    }
}
