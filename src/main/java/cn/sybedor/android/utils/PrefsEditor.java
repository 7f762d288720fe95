/*
 * Wraps a SharedPreferences.Editor, forwarding each call and returning itself so that calls chain;
 * putBundle stores a Bundle as a string built from its Parcel bytes. Nothing is written until
 * commit, which reports success, or apply.
 */
package cn.sybedor.android.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Set;

/**
 * Editor of an AccountSession; adds putBundle to the SharedPreferences ones.
 */
public class PrefsEditor implements SharedPreferences.Editor {

    private final SharedPreferences.Editor editor;

    PrefsEditor(SharedPreferences.Editor editor) {
        // The constructor is package-private, so only classes in this package create editors.
        this.editor = editor;
    }

    public PrefsEditor putBundle(String key, Bundle value) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeBundle followed by marshall turns the Bundle into raw bytes, which
            // Base64.encodeToString with flags 0 makes into a storable string; reading it back
            // needs the same steps in reverse.
            parcel.writeBundle(value);
            editor.putString(key, Base64.encodeToString(parcel.marshall(), 0));
        } finally {
            // recycle in finally returns the Parcel to its pool even when writing throws.
            parcel.recycle();
        }
        return this;
    }

    public PrefsEditor putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public PrefsEditor putStringSet(String key, Set<String> values) {
        editor.putStringSet(key, values);
        return this;
    }

    public PrefsEditor putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public PrefsEditor putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    public PrefsEditor putFloat(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    public PrefsEditor putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    public PrefsEditor remove(String key) {
        editor.remove(key);
        return this;
    }

    public PrefsEditor clear() {
        editor.clear();
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }

    public void apply() {
        editor.apply();
    }
}
