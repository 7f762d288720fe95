/*
 * Keeps the application Context in a static field so that code with no Context can still reach it.
 * Installer is a content provider whose only work is to store that context in onCreate; its query,
 * insert, update, delete and getType do nothing. The getters work only after that onCreate has
 * run.
 */
package cn.sybedor.android.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The application context for code that has none at hand, such as KssActions, which reads the
 * package name while the Application starts. Installer is declared in the manifest: Android
 * creates providers before Application.onCreate, and its onCreate keeps the context.
 */
public class AppContextProvider {

    /**
     * Written only by Installer.onCreate, so it is null until then, and getPackageName throws
     * NullPointerException if called earlier.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }

    public static class Installer extends ContentProvider {

        @Override
        public boolean onCreate() {
            // Inside the nested class, getContext resolves to the inherited
            // ContentProvider.getContext, not to the outer static getter, because the class's own
            // member is found first.
            sContext = getContext();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }
}
