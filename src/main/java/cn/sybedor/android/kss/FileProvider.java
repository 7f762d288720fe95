/*
 * Keeps a searchable index of files and folders for a content provider, stored in the SQLite
 * database kssfile.db with tables for entities, folders and file tasks. registerMatch assigns URI
 * codes, and mMatchMap turns them into internal types that insert, query, update, delete,
 * bulkInsert and applyBatch dispatch on. Writes other than folder inserts are accepted only from
 * this process. call() runs named operations (copy, move, delete, mkdir, rebuild and folder stats)
 * one at a time under mCallLock, built on those same methods and on the folder path map from
 * KssFolder. Bulk writes commit every 200 rows, wait while the provider is marked busy, and
 * announce changes through notifications on v_file URIs.
 */
package cn.sybedor.android.kss;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.sybedor.log.Logger;

import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sub-provider for the file tables; every public entry point takes the SQLiteDatabase and matcher
 * code chosen by the parent KssProvider.
 */
public class FileProvider extends BaseSubProvider {

    public static final String CALL_REBUILD_DB = "rebuild";
    public static final String CALL_REFRESH_PATH = "refresh_path";
    public static final String CALL_COPY = "copy";
    public static final String CALL_MOVE = "move";
    public static final String CALL_DELETE = "delete";
    public static final String CALL_DELETES = "deletes";
    public static final String CALL_MKDIRS = "mkdir";
    public static final String CALL_BUILD_FOLDERINFO = "build_folder";
    
    public static final String CALL_STATUS_BUSY = "status_busy";
    public static final String CALL_STATUS_IDEL = "status_idle";

    private static final int CALL_ID_REBUILD_DB = 1;
    private static final int CALL_ID_REFRESH_PATH = 2;
    private static final int CALL_ID_STATUS_BUSY = 3;
    private static final int CALL_ID_STATUS_IDEL = 4;
    private static final int CALL_ID_COPY = 5;
    private static final int CALL_ID_MOVE = 6;
    private static final int CALL_ID_DELETE = 7;
    private static final int CALL_ID_DELETES = 8;
    private static final int CALL_ID_MKDIRS = 9;
    private static final int CALL_ID_BUILD_FOLDERINFO = 10;
    /**
     * Maps each public call name to its private switch id in call(); a name missing from this map
     * cannot be dispatched.
     */
    private static final HashMap CALL_MAP = new HashMap();
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        CALL_MAP.put(CALL_REFRESH_PATH, CALL_ID_REFRESH_PATH);
        CALL_MAP.put(CALL_STATUS_BUSY, CALL_ID_STATUS_BUSY);
        CALL_MAP.put(CALL_STATUS_IDEL, CALL_ID_STATUS_IDEL);
        CALL_MAP.put(CALL_COPY, CALL_ID_COPY);
        CALL_MAP.put(CALL_MOVE, CALL_ID_MOVE);
        CALL_MAP.put(CALL_DELETE, CALL_ID_DELETE);
        CALL_MAP.put(CALL_DELETES, CALL_ID_DELETES);
        CALL_MAP.put(CALL_MKDIRS, CALL_ID_MKDIRS);
        CALL_MAP.put(CALL_BUILD_FOLDERINFO, CALL_ID_BUILD_FOLDERINFO);
    }
    /**
     * Snapshot of the CALL_MAP keys, built once after the static block has filled the map, and
     * returned by getCallMathed().
     */
    private static final String[] CALL_ARRAY = ((ArrayList<String>)(new ArrayList(CALL_MAP.keySet()))).toArray(new String[CALL_MAP.size()]);
    
    public static final String EXTRA_CALL_DES_DIR = "des_dir";
    public static final String EXTRA_CALL_DES_NAME = "des_name";
    public static final String EXTRA_CALL_FILES = "files";

    private static final String LOG_TAG = "KssFileProvider";
    private static final boolean LOGV = false;
    private static final boolean LOGD = false;

    /**
     * Internal URI kinds; the matcher codes differ and are translated through mMatchMap, so
     * switches never test raw matcher codes.
     */
    private static final int TASK = 1;
    private static final int TASK_ID = 2;
    private static final int FOLDER = 3;
    private static final int FOLDER_ID = 4;
    private static final int ENTITY = 5;
    private static final int ENTITY_ID = 6;
    private static final int FILE = 7;
    private static final int FILE_ID = 8;
    private static final int PATH = 9;
    private static final int V_FILE_ALL = 10;
    private static final int V_FOLDER = 11;
    private static final int V_FILE = 12;

    /**
     * Row or operation count at which long writes commit and start a new transaction, giving
     * waiting work a chance to run between chunks.
     */
    private static final int BULK_SIZE = 200;
    /**
     * Delay in milliseconds after a busy signal before MSG_IDLE_TIMEOUT is delivered to mHandler.
     */
    private static final long IDLE_TIMEOUT = 5000;
    private static final int MSG_IDLE_TIMEOUT = 1;

    private static final String DATABASE = "kssfile.db";

    private Handler mHandler;

    private final Object mLocker = new Object();
    /**
     * Read and written only under mLocker; waitForIdle polls it and stateIdle sets it.
     */
    private boolean mInIdle = true;
    /**
     * Serializes call(), so two copy, move or delete operations never interleave their folder and
     * entity updates.
     */
    private final ReentrantLock mCallLock = new ReentrantLock();

    private static IntentFilter FILE_CHNAGE_BROADCAST_FILTER;

    private DatabaseHelper mOpenHelper;
    /**
     * Pid of this process, compared with the Binder calling pid to tell in-process callers from
     * other apps.
     */
    private final int mPid;

    /**
     * Matcher code to internal type (TASK..V_FILE); filled by registerMatch, so lookups before
     * that return the SparseIntArray default of 0, which matches no type.
     */
    private final SparseIntArray mMatchMap;
    /**
     * Table or join clause per internal type; FILE, FILE_ID and PATH all read from
     * KssFile.JOIN_CLAUSE rather than a single table.
     */
    private final SparseArray mTableMap;
    private final String mBaseDirType;
    private final String mBaseItemType;

    /**
     * Matcher codes allowed in applyBatch (entities and folders); null until registerMatch has
     * run.
     */
    private int[] BATCH_ARRAY;
    /**
     * Matcher codes assigned at registration time, kept because internal helpers call query,
     * delete and bulkInsert with them directly.
     */
    private int MATCH_ID_ENTITY;
    private int MATCH_ID_PATH;
    public FileProvider(KssProvider provider, String authorize) {
        super(provider, authorize);

        mPid = Process.myPid();
        mMatchMap = new SparseIntArray();
        mTableMap = new SparseArray();

        // With the CURSOR_DIR_BASE_TYPE constant this gives e.g.
        // "vnd.android.cursor.dir/<authority>." so getType only appends a suffix such as "folder".
        mBaseDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + authorize + ".";
        mBaseItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + authorize + ".";
        
        mTableMap.put(TASK, "kss_file_task");
        mTableMap.put(TASK_ID, "kss_file_task");
        mTableMap.put(FOLDER, "folders");
        mTableMap.put(FOLDER_ID, "folders");
        mTableMap.put(ENTITY, "entities");
        mTableMap.put(ENTITY_ID, "entities");
        mTableMap.put(FILE, KssFile.JOIN_CLAUSE);
        mTableMap.put(FILE_ID, KssFile.JOIN_CLAUSE);
        mTableMap.put(PATH, KssFile.JOIN_CLAUSE);
    }

    /**
     * 批量插入
     */
    private int bulkInsertEntity(SQLiteDatabase db, ContentValues[] values,
            HashSet<Long> changeFolders) {
        // Inserts or replaces entity rows in chunks and records the folder_id of every row written
        // into changeFolders; returns the number written, or 0 after an SQLException, while chunks
        // committed before the failure stay in the table.
        int insertSuccess = 0;

        waitForIdle();
        db.beginTransaction();
        try {
            int loop = 0;
            final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(
                    db, "entities");
            while (loop < values.length) {
                // Chunk boundary: at loop 199 (199 rows done) the first commit happens, then every
                // 200 rows after, and waitForIdle runs before each new transaction.
                if ((loop + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }

                final ContentValues alues = values[loop];
                // replace() rather than insert, so a row that conflicts on a unique key is
                // overwritten instead of skipped.
                long ret = inserter.replace(alues);
                if (ret > 0) {
                    long folderId = alues.getAsLong("folder_id");
                    changeFolders.add(folderId);

                    insertSuccess++;
                }

                loop++;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "Insert DB failed.", e);
            insertSuccess = 0;
        } finally {
            db.endTransaction();
        }

        return insertSuccess;
    }

    private int bulkInsertFolder(SQLiteDatabase db, ContentValues[] values,
            int[] index) {
        // Like bulkInsertEntity but for folders: plain insert, and index[i] receives the new row
        // id of values[i]; rows that fail keep whatever the caller pre-filled (bulkInsert uses
        // -1).
        int insertSuccess = 0;

        waitForIdle();

        db.beginTransaction();
        try {
            int loop = 0;
            final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(
                    db, "folders");
            while (loop < values.length) {
                if ((loop + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }

                final ContentValues alues = values[loop];
                // Per-row catch so one bad folder row is logged and skipped without aborting the
                // rest of the chunk.
                try {
                    long ret = inserter.insert(alues);
                    if (ret > 0) {
                        index[loop] = (int) ret;
                        insertSuccess++;
                    }
                } catch (Throwable e) {
                    Logger.warn(LOG_TAG, "Meet exception when insert folder", e);
                }

                loop++;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "Insert DB failed.", e);
            insertSuccess = 0;
        } finally {
            db.endTransaction();
        }

        return insertSuccess;
    }

    private void checkNeedRefresh(KssFileQuery query) {
        // A null mode counts as AUTO; any mode except NOT_DO starts KssService with ACTION_REFRESH
        // and the query URI as data. Internal queries pass NOT_DO so they never trigger a refresh.
        NotifyMode mode = query.refreshMode == null ? NotifyMode.AUTO : query.refreshMode;
        if (!NotifyMode.NOT_DO.equals(mode)) {
            final Context lContet = mContext;
            Intent intent = new Intent(lContet, KssService.class);
            intent.setAction(KssFileInfoService.ACTION_REFRESH);
            intent.setData(query.uri);
            lContet.startService(intent);
        }
    }

    /**
     * java.io.File drops repeated and trailing separators, so "a//b/" becomes "/a/b" and "/a"
     * stays "/a"; null passes through.
     */
    public static String collatePath(String path) {
        return path == null ? null : new File("/" + path).getPath();
    }
    
    /**
     * Copies index rows, not file data: the source row and, for folders, all descendants are
     * re-pathed under todir/toname and bulk-inserted as new entities. At least one of todir and
     * toname is non-empty when reached through call(). Always returns null.
     */
    private Bundle copy(String path, String todir, String toname) {
        File file = new File(path);
        if (TextUtils.isEmpty(todir)) {
            todir = file.getParent();
        } else {
            todir = collatePath(todir);
        }
        if (TextUtils.isEmpty(toname)) {
            toname = file.getName();
        }
        String srcpath = collatePath(path);
        // Example: path "/a/b", todir "/c", toname empty gives despath "/c/b".
        String despath = new File(todir, toname).getPath();
        
        ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
        ArrayList<String> mkdirs = new ArrayList<String>();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        boolean isFile = false;
        Cursor cursor = null;
        try {
            // Depth 0 to 0 selects only the source itself; type 0 marks a folder, so isFile stays
            // false when the source is a folder or has no row at all.
            Uri queryUri = KssFileQuery.buildQueryUriWithMode(path, 0, 0, QueryType.ALL, 3, NotifyMode.NOT_DO);
            cursor = query(db, MATCH_ID_PATH, queryUri, null, null, null, null);
            KssFile source = null;
            if (cursor != null && cursor.moveToFirst()) {
                source = new KssFile(cursor);
                isFile = source.getInt("type") != 0;
            }
            if (source != null) {
                source.setFromPath(mResolver, despath);
                // getAllValues runs after setFromPath, so the values carry the destination path.
                insert.add(source.getAllValues(false, false));
            }
            
            if (!isFile) {
                // Depth 1 to 127 lists every descendant of the source folder, the deepest the path
                // URIs support.
                Uri lsUri = KssFileQuery.buildQueryUriWithMode(path, 1, 127, QueryType.ALL, 3, NotifyMode.NOT_DO);
                if (cursor != null)
                    cursor.close();
                cursor = query(db, MATCH_ID_PATH, lsUri, null, null, null, null);
                
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    KssFile src = new KssFile(cursor);
                    // Rebases the descendant onto the destination: "/a/b/x/y.txt" with srcpath
                    // "/a/b" and despath "/c/b" gives "/c/b/x/y.txt".
                    String child = despath.concat(src.getPath().substring(srcpath.length()));
                    src.setFromPath(mResolver, child);
                    insert.add(src.getAllValues(false, false));
                    // Copied subfolders are collected so their folder records can be created
                    // before the entities that point at them are inserted.
                    if (src.getInt("type") == 0) {
                        mkdirs.add(src.getPath());
                    }
                    cursor.moveToNext();
                }
            }
            
            // Creates todir and its ancestors first, then folder records for the copied
            // subfolders, then the entity rows; the last step recomputes todir's statistics now
            // that it has a new child.
            mkdirs(todir);
            KssFolder.insertFolders(mResolver, mkdirs);
            bulkInsert(db, MATCH_ID_ENTITY, KssEntity.getEntryUri(), insert.toArray(new ContentValues[insert.size()]));
            rebuildFolderInfo(todir);
        } finally {
            if (cursor != null) cursor.close();
        }
        
        return null;
    }
    
    /**
     * Folder paths under the target are read from the path map before the entity rows are deleted,
     * then the matching folder records are removed and the parent's statistics rebuilt, but only
     * if some entity row was deleted.
     */
    private Bundle delete(String path) {
        final String[] ids = KssFolder.getMap(mResolver).queryPaths(path, 0, 127);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri queryUri = KssFileQuery.buildQueryUriWithMode(path, 0, 127, QueryType.ALL, 3, NotifyMode.NOT_DO);
        // Depth 0 to 127 deletes the target row and every descendant through the PATH branch of
        // delete().
        int count = delete(db, MATCH_ID_PATH, queryUri, null, null);
        if (count > 0) {
            KssFolder.deleteFolders(mResolver, Arrays.asList(ids));
            rebuildFolderInfo(new File(path).getParent());
        }
        
        return null;
    }
    
    /**
     * Batch form of delete(): gathers all folder entries first, deletes each path's subtree,
     * rebuilds affected parents, and removes the folder records once at the end if anything was
     * deleted.
     */
    private Bundle deletes(Collection<String> paths) {
        PathIdMap path2Id = KssFolder.getMap(mResolver);
        
        HashSet<String> folders = new HashSet<String>();
        for (String path : paths) {
            String[] ids = path2Id.queryPaths(path, 0, 127);
            folders.addAll(Arrays.asList(ids));
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        int allCount = 0;
        for (String path : paths) {
            Uri queryUri = KssFileQuery.buildQueryUriWithMode(path, 0, 127, QueryType.ALL, 3, NotifyMode.NOT_DO);
            int count = delete(db, MATCH_ID_PATH, queryUri, null, null);
            allCount += count;
            if (count > 0) {
                // normalizePath is applied to the parent so it can be compared with the strings
                // collected in folders.
                path = KssFolder.normalizePath(new File(path).getParent(), false);
                if (!folders.contains(path)) {
                    /* 删除folder时已经处理过，只有不在删除列表中才更新 */
                    rebuildFolderInfo(path);
                }
            }
        }
        
        if (allCount > 0) {
            KssFolder.deleteFolders(mResolver, folders);
        }
        
        return null;
    }

    private void waitForIdle() {
        // Only callers in this process wait; calls arriving from other processes proceed at once.
        boolean needCheck = isCallingFromSelf();

        while (needCheck) {
            boolean isIndle = false;
            synchronized (mLocker) {
                isIndle = mInIdle;
            }

            // Polls every 100 ms until stateIdle(true) clears the busy flag; an interrupt is
            // logged and polling continues.
            if (!isIndle) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.warn(LOG_TAG, "Sleep Thread failed.", e);
                }
            } else {
                break;
            }
        }
    }

    /**
     * updateState true marks idle and cancels any pending timeout; false marks busy and (re)posts
     * MSG_IDLE_TIMEOUT 5000 ms later, so repeated busy calls push the timeout back. mHandler is
     * created in onCreate, which must run first.
     */
    final void stateIdle(boolean updateState) {
        synchronized (mLocker) {
            if (updateState) {
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
            } else {
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_IDLE_TIMEOUT), IDLE_TIMEOUT);
            }

            mInIdle = updateState;
        }
    }

    private boolean isCallingFromSelf() {
        // For a call made directly in this process, not through Binder, getCallingPid returns this
        // process's own pid, so internal helper calls count as self.
        return (Binder.getCallingPid() == mPid);
    }

    @Override
    public ContentProviderResult[] applyBatch(SQLiteDatabase db, int matchID,
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Runs the operations in order, wrapping them in a transaction only when there are two or
        // more, and committing every 200 as in the bulk inserts.
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];

        if (numOperations > 1) {
            db.beginTransaction();
        }
        int index = 0;
        try {
            for (; index < numOperations; index++) {
                if ((index + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }

                // The results array is passed as back-references, so later operations can use ids
                // produced by earlier ones; mParent is the provider the operations apply against.
                results[index] = operations.get(index).apply(mParent, results, index);
            }
        } catch (SQLException e) {
            // An SQLException is logged and not rethrown; the caller gets the results array with
            // the entries of unapplied operations still null.
            Logger.error(LOG_TAG, "DB applyBatch failed.", e);
        } finally {
            if (numOperations > 1) {
                // With at least one operation applied, the open transaction is marked successful,
                // so work done before an exception is kept.
                if (index > 0) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
        }

        return results;
    }
    
    /**
     * Recomputes a folder's statistics from its direct children; non-folder rows return
     * immediately.
     */
    private void rebuildFolderInfo(KssFile kssfile) {
        if (kssfile.getInt("type") != 0)
            return;
        
        // Depth 1 to 1 selects only direct children, sorted newest first so the first matching
        // file becomes the sample.
        Uri queryUri = KssFileQuery.buildQueryUriWithMode(kssfile.getPath(), 1, 1, QueryType.ALL, 3, NotifyMode.NOT_DO);
        Cursor cursor = null;
        
        try {
            FileTypeRegistry registry = FileTypeRegistry.getInstance();
            int registeredTypeCount = registry.getTypeCount();
            int[] sizeLimit = registry.getTypeSizeLimits();
            
            HashSet<String> exts = new HashSet<String>();
            int[] count = new int[registeredTypeCount];
            String[] sampleFilenames = new String[registeredTypeCount];
            
            String sampleAll = null;
            int countAll = 0;
            
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            cursor = query(db, MATCH_ID_PATH, queryUri, null, null, null, "modify_time DESC");
            // subFiles counts all direct children, folders included, while countAll below counts
            // only non-folder children.
            int subFiles = cursor.getCount();
            final int fileTypeColIndex = cursor.getColumnIndexOrThrow("type");
            final int pathColIndex = cursor.getColumnIndexOrThrow("path");
            final int sha1ColIndex = cursor.getColumnIndexOrThrow("sha1");
            final int fileSizeColIndex = cursor.getColumnIndexOrThrow("size");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                if (cursor.getInt(fileTypeColIndex) != 0){
                    final String filePath = cursor.getString(pathColIndex);
                    final String sha1 = cursor.getString(sha1ColIndex);
                    final String filename = KssFile.getFileName(filePath);
                    final String ext = KssFile.extractExtension(filePath, false);
                    long fileSize = cursor.getLong(fileSizeColIndex);
                    if (!TextUtils.isEmpty(ext)) {
                        exts.add(ext);
                        int[] typeIndexes = registry.getIdsForExtension(ext);
                        for (int idx : typeIndexes) {
                            // A file counts towards type idx only when its size is at least that
                            // type's limit; one extension can feed several types.
                            if (sizeLimit[idx] <= fileSize) {
                                // Only the first qualifying file (the most recently modified) is
                                // stored as "name=sha1" for each type. Example: a.jpg then b.jpg
                                // both qualifying for type k gives count[k] = 2 and sample
                                // "a.jpg=<sha1 of a.jpg>".
                                if (count[idx] < 1) {
                                    if (count[idx] == 0) {
                                        sampleFilenames[idx] = "";
                                    } else {
                                        sampleFilenames[idx] += "/";
                                    }
                                    sampleFilenames[idx] += (filename + "=" + sha1);
                                }
                                count[idx] += 1;
                            }
                        }
                    }
                    if (countAll < 1) {
                        sampleAll = (countAll == 0 ? "" : sampleAll + "/") + (filename + "=" + sha1);
                    }
                    countAll += 1;
                }
                
                cursor.moveToNext();
            }
            
            // Statistics are written back through the resolver by commitChange rather than
            // directly to db.
            kssfile.setTypeStats(count, sampleFilenames);
            kssfile.setFolderStats(subFiles, KssFile.joinExtensions(exts), countAll, sampleAll);
            kssfile.commitChange(mResolver);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    private void rebuildFolderInfo(String path) {
        // Looks up the folder row itself (depth 0, folders only); if there is no such row nothing
        // is rebuilt.
        Uri queryUri = KssFileQuery.buildQueryUriWithMode(path, 0, 0, QueryType.FOLDER, 3, NotifyMode.NOT_DO);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            cursor = query(db, MATCH_ID_PATH, queryUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                rebuildFolderInfo(new KssFile(cursor));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Rebuilds each listed folder separately; paths without a folder row are skipped. Always
     * returns null.
     */
    private Bundle rebuildFolderInfos(Collection<String> paths) {
        for (String path : paths) {
            rebuildFolderInfo(path);
        }
        
        return null;
    }

    /**
     * Drops and recreates the three tables in one transaction, then asks the parent provider to
     * rebuild the share data, reloads the folder path map, notifies all v_file observers and
     * starts KssService with data_cleared set. An SQLException is logged and the later steps still
     * run.
     */
    private Bundle rebuildDB() {
        SQLiteOpenHelper openhelper = mOpenHelper;

        SQLiteDatabase db = openhelper.getWritableDatabase();
        final PathIdMap map = KssFolder.getMap(mResolver);
        
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS entities");
            db.execSQL("DROP TABLE IF EXISTS folders");
            db.execSQL("DROP TABLE IF EXISTS kss_file_task");

            openhelper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        
        KssProvider.callProvider(mResolver, KssProvider.getCallUri(), "share_user_rebuild", null, null);
        KssProvider.callProvider(mResolver, KssProvider.getCallUri(), "share_folder_rebuild", null, null);
        
        SQLiteDatabase.releaseMemory();
        
        // Reloaded after the folders table was recreated, so path lookups no longer return ids of
        // dropped rows.
        map.reload();
        
        mResolver.notifyChange(KssFile.buildVFileUri((Long) null, (Long) null), null, false);

        Intent intent = new Intent(KssService.ACTION_MAIN);
        intent.putExtra("data_cleared", true);
        mContext.startService(intent);
        
        return null;
    }
    
    /**
     * Accepts only a URI string that the parent matcher resolves to a PATH code; anything else is
     * logged and ignored. Always returns null.
     */
    private Bundle refreshPath(String path) {
        Uri uri = null;
        if (!TextUtils.isEmpty(path)) {
            uri = Uri.parse(path);
        }

        if (uri == null || mMatchMap.get(((KssProvider) mParent).mUriMatcher.match(uri)) != PATH) {
            Logger.warn(LOG_TAG,  "Bad argument to call refreshPath(). arg=" + path);
        } else {
            checkNeedRefresh(new KssFileQuery(uri));
        }
        
        return null;
    }
    
    /**
     * Creates folder entity rows for a path and all its ancestors that do not yet have one.
     * Example: "a/b" with only "/" indexed gives "/a" (subFiles 1) and "/a/b" (subFiles 0).
     */
    private Bundle mkdirs(String unnormal) {
        if (!TextUtils.isEmpty(unnormal)) {
            unnormal = new File("/" + unnormal).getPath();
            // getDirs yields the path and every ancestor up to "/", so one call can create a whole
            // chain.
            HashSet<String> normals = getDirs(unnormal);
            KssFolder.insertFolders(mResolver, normals);
            
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Lists every indexed folder from "/" down to depth 127 so existing ones can be
            // removed from the set.
            Uri queryUri = KssFileQuery.buildQueryUriWithMode("/", 0, 127, QueryType.FOLDER, 3, NotifyMode.NOT_DO);
            Cursor cursor = query(db, MATCH_ID_PATH, queryUri, null, null, null, null);
            try {
                final int pathIdx = cursor.getColumnIndexOrThrow("path");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    normals.remove(cursor.getString(pathIdx));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
            
            if (normals.size() > 0) {
                int count =  FileTypeRegistry.getInstance().getTypeCount();
                long time = System.currentTimeMillis();
                int[] counts = new int[count];
                Arrays.fill(counts, 0);
                String[] names = new String[count];
                ArrayList<ContentValues> values = new ArrayList<ContentValues>(normals.size());
                for (String path : normals) {
                    KssFile file = new KssFile(mResolver, path, 0, null, 0L, time, time, "1");
                    file.setTypeStats(counts, names);
                    // The requested leaf starts empty; each newly created ancestor holds at least
                    // the next created level, hence subFiles 1. Type counts start at 0 and samples
                    // at null.
                    if (TextUtils.equals(unnormal, path)) {
                        file.setFolderStats(0, "", 0, null);
                    } else {
                        file.setFolderStats(1, "", 0, null);
                    }
                    
                    values.add(file.getUncommitedValues(false));
                }
                KssFolder.insertFolders(mResolver, normals);
                bulkInsert(db, MATCH_ID_ENTITY, KssEntity.getEntryUri(), values.toArray(new ContentValues[values.size()]));
            }
        }
        
        return null;
    }
    
    /**
     * Example: "/a/b" gives {"/a/b", "/a", "/"}; the loop ends at the root, whose parent is null.
     */
    private static HashSet<String> getDirs(String normal) {
        HashSet<String> normals = new HashSet<String>();
        File file = new File(normal);
        normals.add(file.getPath());
        while (file.getParent() != null) {
            file = file.getParentFile();
            normals.add(file.getPath());
        }
        
        return normals;
    }
    
    /**
     * Moves or renames index rows: folder paths under frompath are rewritten, the destination is
     * created, entities of folders that could not be renamed are re-pointed, and finally the moved
     * row's own folder_id and name change. Folder statistics of the source parent, destination and
     * re-pointed folders are rebuilt. Always returns null.
     */
    private Bundle move(String frompath, String todir, String toname) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final PathIdMap map = KssFolder.getMap(mResolver);
        
        final String requestPath = frompath;
        frompath = collatePath(frompath);
        if (TextUtils.isEmpty(todir)) {
            todir = new File(frompath).getParent();
        } else {
            todir = collatePath(todir);
        }
        if (TextUtils.isEmpty(toname)) {
            toname = KssEntity.getFileName(frompath);
        }
        // Example: frompath "/a/x.txt", todir "/b", toname empty gives despath "/b/x.txt".
        String despath = new File(todir, toname).getPath();
        
        File from = new File(frompath);
        String fromfolder = from.getParent();
        // The moved row is identified by its parent folder id plus its name, so the parent folder
        // must be known to the path map.
        Integer id = map.getId(fromfolder);
        if (id == null) {
            throw new RuntimeException("move target's folder_id was not found. path=" + requestPath);
        }
        
        // Folder ids under frompath are captured before moveFolders rewrites their paths.
        Integer[] olds = map.queryIds(frompath, 0, 127, null, null);
        moveFolders(db, frompath, despath);
        mkdirs(todir);
        // Reload so getPath and getId see the rewritten folders and the ones mkdirs created.
        map.reload();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        HashSet<String> targets = new HashSet<String>();
        if (olds != null) {
            String subFroms = frompath + "/";
            for (Integer sub : olds) {
                String subFrom = map.getPath(sub.intValue());
                // After the reload a folder whose path still starts with frompath + "/" was not
                // renamed, since UPDATE OR IGNORE skips conflicting rows; its entities are moved
                // to the folder now at the matching destination path.
                if (subFrom.startsWith(subFroms)) {
                    String subTo = despath + subFrom.substring(frompath.length());
                    ContentProviderOperation oper = updateFolderId(db, sub, map.getId(subTo));
                    if (oper != null) {
                        targets.add(subTo);
                        operations.add(oper);
                    }
                }
            }
        }
        Integer todirId = map.getId(todir);
        
        ContentValues values = new ContentValues();
        if (id != todirId) {
            if (todirId != null) {
                values.put("folder_id", todirId);
            }
        }
        values.put("name", toname);
        // Selects the moved row by its old parent id and old name; the new folder_id is set only
        // when the destination folder id is known and differs.
        String selection = DatabaseUtils.concatenateWhere(SqlUtils.columnEquals("folder_id"),
                SqlUtils.columnEquals("name"));
        String[] selectionArgs = { String.valueOf(id), from.getName() };
        
        operations.add(ContentProviderOperation
                .newUpdate(KssEntity.getEntryUri()).withSelection(selection, selectionArgs)
                .withValues(values).build());
        
        try {
            applyBatch(db, MATCH_ID_ENTITY, operations);
            // A change of parent folder notifies observers of the old folder's listing; the new
            // folder learns of it through the batch's own notifications.
            if (todirId != id) {
                mResolver.notifyChange(KssFile.buildVFileUri(Long.valueOf(id.intValue()), null), null, false);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Meet exception.", e);
        }
        
        // Both the source parent and the destination lose or gain a child, so their statistics are
        // rebuilt along with any re-pointed folders.
        targets.add(fromfolder);
        targets.add(todir);
        rebuildFolderInfos(targets);
        
        return null;
    }
    
    /**
     * Builds an update that re-points every entity from folder id from to folder id to; returns
     * null when either id is missing, to is not positive, or both are equal.
     */
    private static ContentProviderOperation updateFolderId(SQLiteDatabase db, Integer from, Integer to) {
        ContentProviderOperation oper = null;
        if (from == null || to == null || to.intValue() <= 0 || from.equals(to)) {
        } else {
            ContentValues values = new ContentValues();
            values.put("folder_id", to);
            String selection = SqlUtils.columnEquals("folder_id");
            String[] selectionArgs = { String.valueOf(from) };
            
            oper = ContentProviderOperation
                    .newUpdate(KssEntity.getEntryUri()).withSelection(selection, selectionArgs)
                    .withValue("folder_id", to).build();
        }
        return oper;
    }
    
    /**
     * Rewrites the stored path of folder from and every folder below it in a single UPDATE.
     */
    private static void moveFolders(SQLiteDatabase db, String from, String to) {
        // 路径直接拼入SQL，需转义单引号
        String quotedFrom = from.replace("'", "''");
        String quotedTo = to.replace("'", "''");
        // The range parent >= from + "/" and parent < from + "0" matches exactly the paths
        // starting with from + "/", since '0' is the character right after '/', so "/ab" is not
        // caught when from is "/a".
        String selection = SqlUtils.or(
                SqlUtils.format("( %s >= '%s' ) AND ( %s < '%s' )",
                        new String[] { "parent", quotedFrom + "/", "parent", quotedFrom + "0" }),
                SqlUtils.columnEquals("parent"));
        String[] args = { from };
        // SQLite substr is 1-based, so substr(parent, from.length() + 1) is the part after from.
        // Example: from "/a/b", to "/c" turns "/a/b/x" into "/c/x". UPDATE OR IGNORE leaves rows
        // whose new value would break a constraint unchanged.
        SQLiteStatement stat = db.compileStatement(new StringBuilder(120)
                .append("UPDATE OR IGNORE ")
                .append("folders")
                .append(" SET ")
                .append("parent")
                .append("='")
                .append(quotedTo)
                .append("'||substr(")
                .append("parent")
                .append(",")
                .append(from.length() + 1)
                .append(") WHERE ")
                .append(selection).toString());
        
        if (args != null) {
            // The single bound argument, from, fills the placeholder of the parent-equality term;
            // the range terms are inlined.
            int index = 1;
            for (String arg : args) {
                stat.bindString(index, arg);
                index++;
            }
        }
        try {
            stat.execute();
        } catch (SQLiteDatabaseCorruptException e) {
            throw e;
        } finally {
            stat.close();
        }
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int code) {
        // Claims twelve consecutive matcher codes starting at code and returns how many were used,
        // so the parent can give the next sub-provider the following range. Must run before
        // registerSQLiteOpenHelper, getMatchForApplyBatch and any query, as those read the fields
        // set here.
        int id = code;

        int matchTask = id++;
        int matchTaskID = id++;
        int matchFolder = id++;
        int matchFolderID = id++;
        MATCH_ID_ENTITY = id++;
        int matchEntityID = id++;
        int matchFile = id++;
        int matchFileID = id++;
        MATCH_ID_PATH = id++;
        int matchAllVFile = id++;
        int matchVFile = id++;
        int matchVFileID = id++;
        BATCH_ARRAY = new int[]{MATCH_ID_ENTITY, matchEntityID, 
                matchFolder, matchFolderID};
        
        mMatchMap.put(matchTask, TASK);
        mMatchMap.put(matchTaskID, TASK_ID);
        mMatchMap.put(matchFolder, FOLDER);
        mMatchMap.put(matchFolderID, FOLDER_ID);
        mMatchMap.put(MATCH_ID_ENTITY, ENTITY);
        mMatchMap.put(matchEntityID, ENTITY_ID);
        mMatchMap.put(matchFile, FILE);
        mMatchMap.put(matchFileID, FILE_ID);
        mMatchMap.put(MATCH_ID_PATH, PATH);
        mMatchMap.put(matchAllVFile, V_FILE_ALL);
        mMatchMap.put(matchVFile, V_FOLDER);
        mMatchMap.put(matchVFileID, V_FILE);

        String authorize = mAuthority;
        matcher.addURI(authorize, "file_task", matchTask);
        matcher.addURI(authorize, "file_task/#", matchTaskID);
        matcher.addURI(authorize, "folder", matchFolder);
        matcher.addURI(authorize, "folder/#", matchFolderID);
        matcher.addURI(authorize, "entry", MATCH_ID_ENTITY);
        matcher.addURI(authorize, "entry/#", matchEntityID);
        matcher.addURI(authorize, "file", matchFile);
        matcher.addURI(authorize, "file/#", matchFileID);
        matcher.addURI(authorize, "path", MATCH_ID_PATH);

        StringBuilder build = new StringBuilder("path");
        for (int i = 0; i <= 127; i++) {
            build.append("/").append("*");
            matcher.addURI(authorize, build.toString(), MATCH_ID_PATH);
        }
        
        matcher.addURI(authorize, "v_file", matchAllVFile);
        matcher.addURI(authorize, "v_file/#", matchVFile);
        matcher.addURI(authorize, "v_file/#/#", matchVFileID);
        
        return id - code;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray array) {
        // The helper is created once and reused; version 1 with the folder, entity and task table
        // definitions.
        DatabaseHelper helper = mOpenHelper;
        if (helper == null) {
            helper = new DatabaseHelper(mContext, DATABASE, 1, 
                    KssFolder.folderTable, KssEntity.table, DBTask.FILE_TASK_TABLE);
            mOpenHelper = helper;
        }

        // Every code from registerMatch maps to the same helper, so all file URIs share
        // kssfile.db.
        int count = mMatchMap.size();
        for (int i = 0; i < count; i++) {
            array.put(mMatchMap.keyAt(i), helper);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        DbHandlerThread handlerThread = DbHandlerThread.getInstance();
        // Handler on the shared DbHandlerThread looper; it receives the idle timeout messages
        // posted by stateIdle.
        mHandler = new ProviderHandler(this, handlerThread.getLooper());
    }
    
    @Override
    public Bundle call(String callId, String arg, Bundle bundle) {
        // Held for the whole call, including the nested provider operations, so named calls run
        // one at a time.
        mCallLock.lock();
        try {
            Bundle result;
            int id = (Integer) CALL_MAP.get(callId);
            switch(id) {
            case CALL_ID_REBUILD_DB: {
                return rebuildDB();
            }
            case CALL_ID_STATUS_BUSY: {
                stateIdle(false);
                return null;
            }
            case CALL_ID_STATUS_IDEL: {
                stateIdle(true);
                return null;
            }
            case CALL_ID_REFRESH_PATH: {
                if (!TextUtils.isEmpty(arg)) {
                    return refreshPath(arg);
                }
                return null;
            }
            // mkdir and build_folder leave the switch with break instead of returning, so they
            // continue to the folder statistics rebuild below. Example: mkdir "/a/b" with files
            // ["/a"] creates the folders and then rebuilds "/a".
            case CALL_ID_MKDIRS: {
                result = null;
                if (!TextUtils.isEmpty(arg)) {
                    result = mkdirs(arg);
                }
                break;
            }
            case CALL_ID_COPY: {
                String todir = bundle == null ? null : bundle.getString(EXTRA_CALL_DES_DIR);
                String toname = bundle == null ? null : bundle.getString(EXTRA_CALL_DES_NAME);
                // Copy and move need a source and at least one of destination dir or name; a
                // missing one defaults to the source's parent or name.
                if (!TextUtils.isEmpty(arg) && (!TextUtils.isEmpty(todir) || !TextUtils.isEmpty(toname))) {
                    return copy(arg, todir, toname);
                }
                return null;
            }
            case CALL_ID_MOVE: {
                String todir = bundle == null ? null : bundle.getString(EXTRA_CALL_DES_DIR);
                String toname = bundle == null ? null : bundle.getString(EXTRA_CALL_DES_NAME);
                if (!TextUtils.isEmpty(arg) && (!TextUtils.isEmpty(todir) || !TextUtils.isEmpty(toname))) {
                    return move(arg, todir, toname);
                }
                return null;
            }
            case CALL_ID_DELETE: {
                if (!TextUtils.isEmpty(arg)) {
                    return delete(arg);
                }
                return null;
            }
            case CALL_ID_DELETES: {
                ArrayList<String> files = bundle == null ? null : bundle.getStringArrayList(EXTRA_CALL_FILES);
                if (files != null) {
                    return deletes(files);
                }
                return null;
            }
            case CALL_ID_BUILD_FOLDERINFO: {
                result = null;
                break;
            }
            default:
                return super.call(callId, arg, bundle);
            }
            
            // Reached only by mkdir and build_folder; without a files list the result stays null.
            ArrayList<String> files = bundle == null ? null : bundle.getStringArrayList(EXTRA_CALL_FILES);
            if (files != null) {
                result = rebuildFolderInfos(files);
            }
            return result;
        } finally {
            mCallLock.unlock();
        }
    }

    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }

    /**
     * 插入
     */
    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri url, ContentValues initialValues) {
        // Inserts one row into the task, folder or entity table, ignoring conflicts; returns the
        // row URI, or null on conflict or when a non-folder insert comes from another process.
        final int uriType = mMatchMap.get(match);

        if (!isCallingFromSelf() && uriType != FOLDER) {
            // 只有本进程可以写入folder以外的表
            return null;
        }

        final String table = (String) mTableMap.get(uriType);
        switch (uriType) {
        case TASK:
        case FOLDER:
        case ENTITY: {
            Uri ret = null;

            // CONFLICT_IGNORE makes a duplicate return -1 instead of throwing, so ret stays null
            // and no notification is sent.
            long rowId = db.insertWithOnConflict(table, null, initialValues,
                    SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId > 0) {
                ret = ContentUris.withAppendedId(url, rowId);
            }
            // Entity inserts notify the v_file URI for the row's folder and id rather than the
            // request URI.
            if (uriType == ENTITY) {
                url = KssFile.buildVFileUri(initialValues.getAsLong("folder_id"), rowId);
            }
            if (uriType == FOLDER) {
                KssFolder.getMap(mResolver).put(initialValues.getAsString("parent"), (int) rowId);
            }

            if (rowId > 0 && url != null) {
                mResolver.notifyChange(url, null, false);
            }
            return ret;
        }

        case TASK_ID:
        case FOLDER_ID:
        case ENTITY_ID:
        case FILE:
        case FILE_ID:
        case PATH:
        case V_FILE_ALL:
        case V_FOLDER:
        case V_FILE:
            throw new IllegalArgumentException("URI not support insert: " + url);
        }

        throw new IllegalArgumentException("Unknown URI: " + url);
    }

    /**
     * 删除
     */
    @Override
    public int delete(SQLiteDatabase db, int match, Uri url, String selection, String[] selectionArgs) {
        // Deletes from the task, folder or entity table, or by path subtree; only in-process
        // callers, others get 0. Notifies once when rows were removed.
        if (!isCallingFromSelf()) {
            // 只有本进程可以删除
            return 0;
        }

        final int uriType = mMatchMap.get(match);
        String table = (String) mTableMap.get(uriType);
        int count = 0;
        switch (uriType) {
        case FOLDER_ID: {
            long id = ContentUris.parseId(url);
            // Folder ids 1 to 3 are never deleted here; count stays 0.
            if (id <= 3) {
                break;
            }

            count = db.delete(table,
                    DatabaseUtils.concatenateWhere("fid=" + id, selection),
                    selectionArgs);
            if (count > 0) {
                KssFolder.getMap(mResolver).removeById((int) id);
            }
        }
            break;
        case TASK:
            count = db.delete(table, selection, selectionArgs);
            break;
        case TASK_ID:
            String where = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(url), selection);
            count = db.delete(table, where, selectionArgs);
            break;

        case PATH: {
            KssFileQuery query = new KssFileQuery(url);
            // KssFileQuery turns the path URI and its depth range into a selection over entities;
            // the notify URI comes from the same query.
            query.setQuery(mResolver, null, selection, selectionArgs, true);
            count = db.delete("entities", query.getSelection(), query.getSelectionArgs());
            url = query.resolveUri(mResolver, null);
            break;
        }

        case FOLDER:
        case V_FILE_ALL:
        case V_FOLDER:
        case V_FILE:
            throw new IllegalArgumentException("URI not support insert: " + url);
            
        case ENTITY_ID: 
        case FILE_ID:
            // Falls through to the ENTITY case with the id added to the selection.
            selection = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(url), selection);
            
        case ENTITY:
        case FILE: {
            String query = selection;
            Cursor cursor = null;
            Uri notify = null;

            HashSet<Long> folders = new HashSet<Long>();

            String columnName = "folder_id";
            // Folder ids of the rows about to be deleted are read first to pick the notify URI;
            // with a null selection no query runs and the catch-all v_file URI is used.
            if (query != null) {
                cursor = query(db, match, url, null, query, selectionArgs, null);
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            long folder = cursor.getLong(cursor.getColumnIndex(columnName));
                            folders.add(folder);

                            cursor.moveToNext();
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            }

            // Rows from one folder notify only that folder's listing; rows from several or none
            // notify the catch-all v_file URI.
            if (folders.size() == 1) {
                Long folder = folders.iterator().next();

                notify = KssFile.buildVFileUri(folder, null);
            } else {
                notify = KssFile.buildVFileUri((Long)null, (Long) null);
            }

            // Deletes from entities even for FILE, whose query ran against the join clause.
            count = db.delete("entities", query, selectionArgs);
            url = notify;
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI: " + url);
        }
        
        if (count > 0 && url != null) {
            mResolver.notifyChange(url, null, false);
        }

        return count;
    }

    @Override
    public String getType(Uri uri, int match) {
        // Returns the base dir or item type plus a suffix, e.g.
        // "vnd.android.cursor.item/<authority>.folder" for FOLDER_ID.
        final int type = mMatchMap.get(match);
        switch (type) {
            case TASK:
                return mBaseDirType + "file_task";
            case TASK_ID:
                return mBaseItemType + "file_task";

            case FOLDER:
                return mBaseDirType + "folder";
            case FOLDER_ID:
                return mBaseItemType + "folder";

            case ENTITY:
                return mBaseDirType + "entry";
            case ENTITY_ID:
                return mBaseItemType + "entry";

            case FILE:
                return mBaseDirType + "file";
            case FILE_ID:
            case V_FILE:
                return mBaseItemType + "file";

            case V_FILE_ALL:
            case V_FOLDER:
                return mBaseDirType + "file";
            case PATH: {
                KssFileQuery query = new KssFileQuery(uri);
                int depth = query.depth;
                int depthTo = query.depthTo;
                // Both depth and depthTo zero means the path URI names a single row, so an item
                // type is returned; any range gives a dir type.
                if ((depth | depthTo) == 0) {
                    return mBaseItemType + "file";
                } else {
                    return mBaseDirType + "file";
                }
            }
        }

        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * 查询
     */
    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri url, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Builds one query on the table or join for the URI kind; id URIs add _id or fid to the
        // caller's selection, and path URIs take projection, selection, arguments and limit from
        // KssFileQuery.
        final int uriType = mMatchMap.get(match);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Cursor cursor = null;

        String table = (String) mTableMap.get(uriType);
        if (table != null) {
            builder.setTables(table);
        }

        switch (uriType) {
        case TASK:
        case ENTITY: {
            cursor = builder.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
            break;
        }
        case TASK_ID:
        case ENTITY_ID: {
            long id = ContentUris.parseId(url);
            String where = DatabaseUtils.concatenateWhere("_id=" + id, selection);
            cursor = builder
                    .query(db, projection, where, selectionArgs, null, null, sortOrder);
            break;
        }

        case FOLDER: {
            cursor = builder.query(db, projection, selection, selectionArgs,
                    null, null, sortOrder);
            break;
        }
        case FOLDER_ID: {
            long id = ContentUris.parseId(url);
            String where = DatabaseUtils.concatenateWhere("fid=" + id, selection);

            cursor = builder.query(db, projection, where, selectionArgs, null,
                    null, sortOrder);

            break;
        }

        case FILE:
        case FILE_ID: {
            // FILE reads from the join clause, so the caller's projection goes through
            // KssFile.mapColumns first.
            String[] project = KssFile.mapColumns(projection);
            if (uriType == FILE_ID) {
                long id = ContentUris.parseId(url);
                selection = DatabaseUtils.concatenateWhere("_id=" + id, selection);
            } 
            cursor = builder.query(db, project, selection,
                    selectionArgs, null, null, sortOrder);
            
            break;
        }

        case V_FILE_ALL:
        case V_FOLDER:
        case V_FILE:
            throw new IllegalArgumentException("URI not support insert: " + url);
        
        case PATH: {
            KssFileQuery query = new KssFileQuery(url);
            query.setQuery(mResolver, projection, selection, selectionArgs, false);
            cursor = builder.query(db, query.getProjection(), query.getSelection(), query.getSelectionArgs(), null, null, sortOrder, query.getLimitString());
            // The UI shares this process, so AUTO notifies as FORCE does.
            boolean notifyNeed = query.notifyByUriMode != NotifyMode.NOT_DO;
            if (notifyNeed) {
                // The notification URI is resolved from the query and cursor, so the cursor
                // follows changes to the listed folder.
                cursor.setNotificationUri(mResolver, query.resolveUri(mResolver, cursor));
            }
            // Runs on every path query; a refresh is requested unless the URI's mode is NOT_DO.
            checkNeedRefresh(query);
            
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI: " + url);
        }

        return cursor;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Updates task, entity or folder rows; calls from other processes change nothing and get
        // 0.
        if (!isCallingFromSelf()) {
            return 0;
        }

        int uriType = mMatchMap.get(match);
        String table = (String) mTableMap.get(uriType);
        
        int count;
        switch (uriType) {
        case TASK_ID:
        case ENTITY_ID: {
            long id = ContentUris.parseId(uri);
            // Falls through to TASK and ENTITY with the id added to the selection.
            selection = DatabaseUtils.concatenateWhere("_id=" + id, selection);
        }
        
        case TASK:
        case ENTITY: {
            count = db.update(table, values, selection, selectionArgs);

            if (uriType == ENTITY_ID || uriType == ENTITY) {
                Long foldrId = values.getAsLong("folder_id");
                // Without folder_id in the values, an entity id update reads the row's folder
                // after the update to choose which listing to notify.
                if (foldrId == null && uriType == ENTITY_ID) {
                    long id = ContentUris.parseId(uri);
                    Cursor cursor = null;

                    try {
                        cursor = query(db, match, uri, null,
                                "_id=" + id, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            foldrId = cursor.getLong(cursor.getColumnIndex("folder_id"));
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
                uri = KssFile.buildVFileUri(foldrId, null);
            }
            break;
        }

        case FOLDER_ID: {
            long id = ContentUris.parseId(uri);
            // Folder ids 1 to 3 are never updated; count 0 also skips the notification.
            if (id <= 3) {
                count = 0;
                break;
            }

            count = db.update(table, values,
                    DatabaseUtils.concatenateWhere("fid=" + id, selection),
                    selectionArgs);
            String newpath = values.getAsString("parent");
            // A changed path is also written to the in-memory path map so later lookups by id
            // return it.
            if (count > 0 && newpath != null) {
                KssFolder.getMap(mResolver).updatePath((int) id, newpath);
            }
            break;
        }

        case FOLDER:
        case FILE:
        case FILE_ID:
        case PATH:
        case V_FILE_ALL:
        case V_FOLDER:
        case V_FILE:
            throw new IllegalArgumentException("URI not support update: " + uri);
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (count > 0 && uri != null) {
            mResolver.notifyChange(uri, null, false);
        }

        return count;
    }

    /**
     * Lazily builds one shared filter for ACTION_SYNC broadcasts carrying the item or dir MIME
     * type of ".file" URIs.
     */
    public static IntentFilter getSyncBroadcastFilter() {
        if (FILE_CHNAGE_BROADCAST_FILTER == null) {
            FILE_CHNAGE_BROADCAST_FILTER = new IntentFilter(
                    KssService.ACTION_SYNC);
            try {
                FILE_CHNAGE_BROADCAST_FILTER
                        .addDataType(ContentResolver.CURSOR_ITEM_BASE_TYPE
                                + "/"
                                + KssProvider.getAuthority()
                                + ".file");
                FILE_CHNAGE_BROADCAST_FILTER
                        .addDataType(ContentResolver.CURSOR_DIR_BASE_TYPE
                                + "/"
                                + KssProvider.getAuthority()
                                + ".file");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Logger.error(LOG_TAG, "Unscheduled Exception", e);
            }
        }

        return FILE_CHNAGE_BROADCAST_FILTER;
    }

    @Override
    protected int[] getMatchForApplyBatch() {
        return BATCH_ARRAY;
    }
    
    @Override
    protected boolean isSupportBulkInsert(int match) {
        final int uriType = mMatchMap.get(match);
        
        // Only entity and folder URIs accept bulk inserts; other codes make bulkInsert return 0.
        return uriType == ENTITY || uriType == FOLDER;
    }

    @Override
    public int bulkInsert(SQLiteDatabase database, int match, Uri uri,
            ContentValues[] values) {
        // Dispatches to the chunked entity or folder inserts; only entity inserts send a change
        // notification.
        int count = 0;
        Uri notifyUri = null;
        int entrysCount = 0;
        switch (mMatchMap.get(match)) {
        case ENTITY:
            HashSet<Long> changes = new HashSet<Long>();
            
            count = bulkInsertEntity(database, values, changes);

            // Notifies one folder's listing when all written rows share a folder_id, otherwise the
            // catch-all v_file URI.
            if (count > 0) {
                if (changes.size() == 1) {
                    Long folder = changes.iterator().next();
                    notifyUri = KssFile.buildVFileUri(folder, null);
                } else {
                    notifyUri = KssFile.buildVFileUri((Long) null, (Long) null);
                }
            }
            break;
            
        case FOLDER: {
            entrysCount = values.length;
            int[] ids = new int[entrysCount];
            // Pre-filled with -1 so rows that bulkInsertFolder could not insert keep -1 in the id
            // array given to putAll.
            Arrays.fill(ids, -1);
            count = bulkInsertFolder(database, values, ids);

            if (count > 0) {
                String[] paths = new String[entrysCount];
                for (int i = 0; i < entrysCount; i++) {
                    try {
                        paths[i] = values[i].getAsString("parent");
                    } catch (Throwable e) {
                        
                    }
                }
                // Adds each inserted folder's "parent" value and new id to the path map, keeping
                // it in step with the folders table.
                KssFolder.getMap(mResolver).putAll(paths, ids);
            }
            break;
        }

        default:
            break;
        }

        if (count > 0 && notifyUri != null) {
            mResolver.notifyChange(notifyUri, null);
        }

        return count;
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        // Closes the helper and clears it, so a later registerSQLiteOpenHelper creates a new one.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }
}
