/*
 * Wraps one SharedPreferences file: get and getInstance open config, and forAccount opens config_
 * plus the account name, so each account keeps its own settings. Each call makes a new wrapper,
 * but Android hands out one SharedPreferences per file name within a process, so wrappers over the
 * same file see each other's writes. Reads go straight through; writes go through the PrefsEditor
 * returned by edit.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Settings store: get/getInstance give the app-wide one, forAccount one per account. A Bundle is
 * kept as its marshalled parcel in Base64 text (see PrefsEditor.putBundle).
 */
public class AccountSession {

    private final SharedPreferences prefs;

    private AccountSession(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static AccountSession get(Context context) {
        return new AccountSession(context.getSharedPreferences("config", Context.MODE_PRIVATE));
    }

    public static AccountSession getInstance(Context context) {
        return get(context);
    }

    public static AccountSession forAccount(Context context, String account) {
        return new AccountSession(context.getSharedPreferences("config_" + account,
                Context.MODE_PRIVATE));
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public Bundle getBundle(String key, Bundle def) {
        String text = prefs.getString(key, null);
        if (text == null) {
            return def;
        }
        byte[] data = Base64.decode(text, 0);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // reading.
            parcel.setDataPosition(0);
            // The app's class loader lets the Bundle resolve app-defined Parcelable or
            // Serializable values.
            return parcel.readBundle(AccountSession.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    public PrefsEditor edit() {
        return new PrefsEditor(prefs.edit());
    }
}
