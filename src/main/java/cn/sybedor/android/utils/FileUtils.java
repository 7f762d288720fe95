/*
 * Static file helpers: picking the cache folder, setting mode bits through java.io.File, and
 * computing size or deleting recursively by walking folders with listFiles.
 */
package cn.sybedor.android.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The app's cache folder on external storage, else its internal one.
     */
    public static File getCacheRoot(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Sets the mode bits of path like android.os.FileUtils.setPermissions. java.io.File sets
     * owner and everyone, so group bits follow the others' bits. The owner is not changed: the
     * callers pass -1 (keep) for uid and gid.
     */
    public static void setPermissions(String path, int mode, int uid, int gid) {
        File file = new File(path);
        // The everyone calls come first and the owner calls then override the owner's bit: mode
        // 0644 leaves others read-only and the owner read-write. The boolean results are not
        // checked.
        file.setReadable((mode & 0004) != 0, false);
        file.setWritable((mode & 0002) != 0, false);
        file.setExecutable((mode & 0001) != 0, false);
        file.setReadable((mode & 0400) != 0, true);
        file.setWritable((mode & 0200) != 0, true);
        file.setExecutable((mode & 0100) != 0, true);
    }

    /**
     * Total length of the files under path.
     */
    public static long getDirSize(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        // listFiles is null for a plain file, or for a path that is missing or unreadable, which
        // is then counted by its length (0 when missing).
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getDirSize(child.getPath());
        }
        return size;
    }

    /**
     * Deletes path with everything under it.
     */
    public static void deleteDir(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        // Children are deleted first because File.delete cannot remove a folder that is not empty;
        // failed deletes are ignored.
        if (children != null) {
            for (File child : children) {
                deleteDir(child.getPath());
            }
        }
        file.delete();
    }
}
