/*
 * Maps folder paths to row ids in the provider's "folder" table and wraps one row as a data object
 * with an integer "fid" and a string "parent". insertFolders and deleteFolders use a shared
 * PathIdMap, built once per process by getMap, to skip paths that are already stored and to find
 * the ids of rows to delete. normalizePath gives paths one fixed form: a leading slash, no doubled
 * slashes, and a trailing slash only for directories.
 */
package cn.sybedor.android.kss;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.Table;
import com.sybedor.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class KssFolder extends AbsData {

    private static final String LOG_TAG = "KssFolder";

    /**
     * Column type sets passed to AbsData, which reads the cursor by these names; only "fid" and
     * "parent" are registered.
     */
    private static final HashSet COLUMNS_INT = new HashSet();
    private static final HashSet COLUMNS_STR = new HashSet();
    private static final HashSet COLUMNS_LONG = new HashSet();
    private static final HashSet COLUMNS_BOOL = new HashSet();
    static {
        COLUMNS_INT.add("fid");
        COLUMNS_STR.add("parent");
    }

    /**
     * Both are built lazily on first use and then kept for the whole process.
     */
    private static Uri sContentUri = null;
    private static PathIdMap sMap = null;

    private static final String SHARE_PATH_PREFIX = "/sharebox";

    /**
     * Table definition named "folders", exposed at package level.
     */
    static final Table folderTable = new FoldersTable("folders");

    public KssFolder(Cursor c) {
        super(c, false,
                COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getAuthorityUri(),
                    "folder");
        }
        return sContentUri;
    }

    /**
     * Example: " a//b/" with isDir false is trimmed, gets a leading slash to become "/a//b/",
     * collapses to "/a/b/" and loses the trailing slash to give "/a/b". A null path gives "/" for
     * a directory and null otherwise, and "" with isDir true gives "/".
     */
    static String normalizePath(String path, boolean isDir) {
        if (path == null) {
            return isDir ? "/" : null;
        }
        path = path.trim();
        if (!path.startsWith("/") && path.length() > 0) {
            path = "/" + path;
        }
        while (path.indexOf("//") >= 0)
            path = path.replaceAll("//", "/");

        if (isDir) {
            path = path.endsWith("/") ? path : path + "/";
        } else {
            path = path.endsWith("/") ?
                    path.substring(0, path.length() - 1)
                    : path;
        }
        return path;
    }

    static void insertFolders(ContentResolver resolver, Collection folders) {
        PathIdMap map = getMap(resolver);
        ArrayList<ContentValues> recodes = new ArrayList();
        Iterator<String> iter = folders.iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            // The map is checked with the path as given, while the row stores it normalized as a
            // file path.
            if (!map.containsPath(path)) {
                ContentValues values = new ContentValues();
                values.put("parent", normalizePath(path, false));
                recodes.add(values);
            }
        }
        // All new rows go in as one bulk insert, and none is issued when every path is already
        // known.
        if (!recodes.isEmpty()) {
            resolver.bulkInsert(
                    getContentUri(),
                    recodes.toArray(new ContentValues[recodes.size()]));
        }
    }

    static void deleteFolders(ContentResolver resolver, Collection folders) {
        PathIdMap map = getMap(resolver);
        ArrayList<ContentProviderOperation> opers = new ArrayList();
        Iterator<String> iter = folders.iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            // Paths with no id in the map are skipped.
            Integer id = map.getId(path);
            if (id != null) {
                opers.add(ContentProviderOperation
                        .newDelete(
                                ContentUris.withAppendedId(
                                        getContentUri(), id.intValue()))
                        .build());
            }
        }
        try {
            // The batch is applied even when it is empty; any failure is logged and not rethrown.
            resolver.applyBatch(KssProvider.getAuthority(), opers);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Unscheduled exception.", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one map.
     */
    public static synchronized PathIdMap getMap(ContentResolver resolver) {
        if (sMap == null) {
            sMap = PathIdMap.create(resolver);
        }
        return sMap;
    }

    public static String getShareRoot() {
        return SHARE_PATH_PREFIX;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    @Override
    public int getId() {
        return getInt("fid");
    }
}
