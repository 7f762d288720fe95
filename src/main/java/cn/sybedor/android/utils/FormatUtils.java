/*
 * Static helpers for display text and device facts: byte sizes in binary units, dates, file
 * extensions, the external storage folder and its state, a device id, manifest meta-data, and
 * copying a file into a temporary one. Many methods are second names that return exactly what
 * another method here returns.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.sybedor.skyworth.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FormatUtils {

    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * Example: 512 gives "512B", 1536 gives "1.50KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 1048576 reaches 1 at
        // MB, giving "1.00MB". Past TB the value keeps growing, so 1024^5 bytes gives "1024.00TB".
        // Negative sizes take the first branch.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device language.
        return String.format(Locale.US, "%.2f%s", value, SIZE_UNITS[unit]);
    }

    /**
     * Date and time of day, in the user's format.
     */
    public static String formatTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Gives the same text as formatTime, time of day included.
     */
    public static String formatDate(Context context, long time) {
        return formatTime(context, time);
    }

    /**
     * Lower-case extension without the dot; "" when the name has none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Takes everything after the last dot: "a.tar.GZ" gives "gz", "name." gives "", and
        // ".bashrc" gives "bashrc".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getFileExtension(String name) {
        return getExtension(name);
    }

    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's folder on external storage, beside the cache folders of CacheDirs.
     */
    public static File getStorageDir(Context context) {
        // The folder name is the livespace string resource, placed under the external storage
        // root.
        return new File(getStorageRoot(), context.getString(R.string.livespace));
    }

    public static File getAppDir(Context context) {
        return getStorageDir(context);
    }

    public static File getDataDir(Context context) {
        return getStorageDir(context);
    }

    /**
     * External storage is mounted (readable and writable).
     */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Same result as isStorageMounted, as are the three methods after it.
     */
    public static boolean isStorageAvailable() {
        return isStorageMounted();
    }

    public static boolean isSdCardAvailable() {
        return isStorageMounted();
    }

    public static boolean isStorageWritable() {
        return isStorageMounted();
    }

    public static boolean isExternalStorageReady() {
        return isStorageMounted();
    }

    /**
     * The telephony device id, or ANDROID_ID where that is unavailable.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
        } catch (Exception e) {
            // Not permitted on newer systems.
        }
        if (TextUtils.isEmpty(id)) {
            // The fallback can itself be null when the setting is absent.
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /**
     * A string meta-data of the application in the manifest, or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getString also gives null for a missing key or for a value that is not a
            // String.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Copies the file at src into a new temporary file in dir and returns its path.
     */
    public static String copyToTempFile(String src, String dir) throws IOException {
        // Throws IOException when dir does not exist; the file is created before copying, so a
        // failed copy leaves it behind.
        File temp = File.createTempFile("copy", ".tmp", new File(dir));
        InputStream in = new FileInputStream(src);
        // The nested finally blocks close out and then in, even when reading or writing throws.
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return temp.getAbsolutePath();
    }
}
