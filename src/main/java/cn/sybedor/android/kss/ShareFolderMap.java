/*
 * Caches the share_folders rows in memory. It maps each (user code, local path) pair to a remote
 * path and also keeps the set of all remote paths for membership checks. create loads the cache at
 * once, and reload clears and refills it from the provider under the instance lock, as the public
 * lookups use the same lock.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.HashSet;

import cn.sybedor.android.utils.ChainedHashMap;

class ShareFolderMap {
    
    private final ContentResolver resolver;
    /**
     * Keyed by user code and then local path, with the remote path as the value.
     */
    private final ChainedHashMap pathMap;
    /**
     * Holds every remote path loaded, independent of user, for containsRemotePath.
     */
    private final HashSet remotePaths;

    private ShareFolderMap(ContentResolver resolver) {
        this.resolver = resolver;
        pathMap = new ChainedHashMap();
        remotePaths = new HashSet();
    }

    static ShareFolderMap create(ContentResolver resolver) {
        ShareFolderMap map = new ShareFolderMap(resolver);
        map.reload();
        return map;
    }

    public synchronized String lookup(String user, String lpath) {
        return (String) pathMap.get(user, lpath);
    }

    synchronized void reload() {
        pathMap.clear();
        remotePaths.clear();
        Cursor c = resolver.query(KssShareFolder.getContentUri(), null,
                null, null, null);
        if (null != c) {
            try {
                int col_user = c
                        .getColumnIndexOrThrow("s_user_code");
                int col_lpath = c
                        .getColumnIndexOrThrow("lpath");
                int col_rpath = c
                        .getColumnIndexOrThrow("rpath");
                // Each row is added through put, so the two structures stay filled together.
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    put(c.getString(col_user),
                            c.getString(col_lpath),
                            c.getString(col_rpath));
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Called only from reload, which already holds the lock.
     */
    private void put(String user, String lpath, String rpath) {
        pathMap.put(user, lpath, rpath);
        remotePaths.add(rpath);
    }

    public synchronized boolean containsRemotePath(String rpath) {
        return remotePaths.contains(rpath);
    }
}
