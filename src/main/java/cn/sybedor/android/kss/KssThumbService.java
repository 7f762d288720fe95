/*
 * Serves cached thumbnails for the current account and drives a background sync that fetches
 * thumbnails for the account's files. Single requests from loadThumb and batches from
 * collectSyncTask are posted to a handler on the host's common looper; addRequest merges
 * duplicates by key into a wait list and a map, saveToDB records finished files in the content
 * provider, and sendBroadcast reports them to each merged request. Limits, paths, network rules
 * and the persisted sync state machine live in one SharedPreferences file, and any change to it
 * reloads the fields through initPref. Account callbacks pause sync, clear a departing account's
 * cache and recount cache size and file count.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.LangUtils;

import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.NetworkUtils;
import com.sybedor.client.SybedorApi;
import com.sybedor.log.Logger;

/**
 * Acts both as the binder stub for remote callers and as a listener for host service events and
 * preference changes, so the same fields are reached from both sides.
 */
public class KssThumbService extends IThumbService.Stub 
    implements KssServiceListener, SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String LOG_TAG = "KssThumbService";
    private static final boolean LOGV = false;
    
    private static final String TEMP_EXT = ".tmp";
    private static final String THUMB_EXT = ".jpg";
    private static final String THUMB_SUB_PATH = "thumb_cache";
    private static final int MAX_TRY_COUNT = 3;
    
    /**
     * Lower bounds that setPrefValue applies to configured limits; the stored preference keeps the
     * raw value.
     */
    private static final int MIN_THUMB_COUNT = 30;
    private static final int DEF_MAX_THUMB_COUNT = 3000;
    private static final long MIN_THUMB_SIZE = 200 * 1024;/* 200K */
    private static final long DEF_MAX_THUMB_SIZE = 20 * 1024 * 1024;/* 20M */
    // Network config
    private static final int NET_MASK_MOBILE = 0x01;
    private static final int NET_MASK_ROAMING = 0x02;
    /**
     * Each network scope owns a two-bit field of mNetConfig, with bit 0 allowing mobile data and
     * bit 1 allowing roaming; the scope constant is the shift, so scope 2 uses bits 2 and 3.
     */
    private static final int NET_MASK_ALL = NET_MASK_MOBILE | NET_MASK_ROAMING;
    
    /* Ensure the value accord! */
    private static final int SYNC_STATE_UNSTART = -1;
    /**
     * These values are written to preferences under PREF_KEY_THUMB_SYNC_STATE and survive
     * restarts, so renumbering them would change the meaning of states already stored.
     */
    private static final int SYNC_STATE_WAIT_DATA = 0;
    private static final int SYNC_STATE_WAIT_DATA_PAUSE = 1;
    private static final int SYNC_STATE_DATA_READY = 2;
    private static final int SYNC_STATE_PERPARING = 3;
    private static final int SYNC_STATE_RUNNING = 4;
    private static final int SYNC_STATE_PAUSE = 5;
    private static final int SYNC_STATE_DONE = 6;
    
    // Network scop
    public static final int NET_SCOP_THUMB_NORMAL = 0;
    private static final int SCOP_BIT_NET = 2;
    /** Scop to get thumb sync */
    public static final int NET_SCOP_THUMB_SYNC = 2;
 
    /** Max thumb cache size, bytes */
    private long mMaxThumbSize;
    /** Max thumb cache files */
    private int mMaxThumbCount;
    /* If thumb sync is enabled */
    private boolean mThumbSync;
    /**
     * Packed scope bits as described at NET_MASK_ALL, read through getNetConfig and written by
     * configNetwork.
     */
    private int mNetConfig;
    
    /** Default thumb width */
    int mDefThumbWidth;
    /** Default thumb height */
    int mDefThumbHeight;
    /**
     * Configured cache root; when null, empty or unusable, getThumbPath falls back to other
     * directories.
     */
    private String mThumbPath;
    final KssService mContext;
    final ContentResolver mResolver;
    private SharedPreferences mPreferences;
    
    /**
     * Pending requests in processing order, index 0 first; it holds the same objects as
     * mRequestMap, and addRequest changes both under the instance lock.
     */
    final ArrayList mThumbWaitRequest;
    final HashMap mRequestMap;
    final ThreadPoolExecutor mThumbExecutor;
    /**
     * Built once in the constructor and handed to the provider by syncFileInfo to refresh file
     * data before a sync collects tasks.
     */
    final Uri mSyncFileUri;
    /** Receives file sync broadcasts */
    private final BroadcastReceiver mFileSyncReceiver;
    private SybedorApi mApi;
    
    private static final String PREF_KEY_MAX_THUMB_SIZE = "thumb_max_size";
    private static final String PREF_KEY_MAX_THUMB_COUNT = "thumb_max_count";
    private static final String PREF_KEY_THUMB_INTER_PATH = "thumb_path";
    private static final String PREF_KEY_THUMB_SYNC = "thumb_sync";
    private static final String PREF_KEY_THUMB_DEF_WIDTH = "thumb_def_width";
    private static final String PREF_KEY_THUMB_DEF_HEIGHT = "thumb_def_height";
    private static final String PREF_NAME = "kss_thumb_serv";
    private static final String PREF_KEY_THUMB_SYNC_STATE = "thumb_sync_state";
    private static final String PREF_KEY_NETWORK_CONFIG = "network_config";
    
    private static final int DEF_THUMB_WIDTH = 240;
    private static final int DEF_THUMB_HEIGHT = 240;
    private static final boolean DEF_THUMB_SYNC = false;
    private static final int DEF_NET_CONFIG = 7;
    
    /**
     * Created lazily by getHandler.
     */
    private Handler mSyncHandler = null;
    /**
     * MSG_SYNC_THUMB is posted by syncThumb, MSG_GET_THUMB by initPref, doSyncThumb and loadThumb,
     * and MSG_ADD_REQS by collectSyncTask with an ArrayList of requests.
     */
    private static final int MSG_SYNC_THUMB = 1;
    private static final int MSG_GET_THUMB = 2;
    private static final int MSG_THUMB_GOT_SUCCESS = 3;
    private static final int MSG_THUMB_GOT_FAILED = 4;
    private static final int MSG_ADD_REQS = 5;
    
    /** Current thumb cache size and file count, -1 until computed */
    private long mThumbSize = -1;
    /**
     * After initThumbSize sets these, saveToDB adjusts them by deltas and cleanThumb sets them to
     * zero.
     */
    private int mThumbCount = -1;
    /**
     * Null or empty means no account, which apiCanWork and needKeepService treat as nothing to do.
     */
    String mCurrentAccount;
    
    /**
     * The listener is registered before the first load, so later edits, including config and sync
     * state writes, re-run initPref.
     */
    private void init(){
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        initPref();
    }
    
    /**
     * Applies floors and defaults: a count of 10 becomes 30, a size of 100K becomes 200K, and a
     * width or height of 0 becomes 240.
     */
    private void setPrefValue(long size, int count, String thumb_path, 
            boolean sync, int width, int height, int netConfig){
        mMaxThumbSize = Math.max(size, MIN_THUMB_SIZE);
        mMaxThumbCount = Math.max(count, MIN_THUMB_COUNT);
        mThumbPath = thumb_path;
        mThumbSync = sync;
        mDefThumbWidth = width > 0 ? width : DEF_THUMB_WIDTH;
        mDefThumbHeight = height > 0 ? height : DEF_THUMB_HEIGHT;
        mNetConfig = netConfig;
    }
    
    /**
     * Requests with the same key share one queue entry: a later one is attached as a child of the
     * existing request and gets its result through sendBroadcast. A prior request goes to the
     * front, otherwise to the back.
     */
    final synchronized void addRequest(final ThumbRequest req, boolean prior) {
        String hash = req.getKey();
        ThumbRequest oldReq = (ThumbRequest) mRequestMap.get(hash);
        if (oldReq != null){
            oldReq.addChild(req);
            // remove succeeds only while the older request is still waiting; once it has left the
            // list, the child is attached but nothing is requeued.
            if (prior && mThumbWaitRequest.remove(oldReq)){
                mThumbWaitRequest.add(0, oldReq);
            }
        }else {
            mRequestMap.put(hash, req);
            if (prior){
                mThumbWaitRequest.add(0, req);
            }else {
                mThumbWaitRequest.add(req);
            }
        }
    }
    
    /**
     * All four checks must pass: an account is set, an API object exists, the account's auth has
     * not expired, and the sync network scope allows the current connection.
     */
    final boolean apiCanWork(){
        if (TextUtils.isEmpty(mCurrentAccount)
                || getCurrentApi() == null
                || ((KssAccountService)mContext.getSubService(KssAccountService.class)).isAuthExpired(mCurrentAccount)
                || isNetAvailable(true) < 1){
            return false;
        }
        return true;
    }
    
    /**
     * Deletes every file in the account's cache directory, then the directory and the account's
     * database rows. The counters are zeroed without a recount, and resetSyncState(true) leaves
     * the state at SYNC_STATE_UNSTART so the next sync starts with a provider refresh.
     */
    private synchronized void cleanThumb(String account){
        File dir = getThumbPath(account);
        File[] files = dir.listFiles();
        for (File file : files){
            file.delete();
        }
        dir.delete();
        KssThumb.deleteByAccount(mResolver, account);
        mThumbSize = 0;
        mThumbCount = 0;
        
        /* Disable sync flag */
        resetSyncState(true);
    }
    
    /**
     * Fetched from the host on first use; account changes and logout set mApi to null so the next
     * call fetches it again.
     */
    final SybedorApi getCurrentApi(){
        if (mApi == null){
            mApi = mContext.getApi();
        }
        return mApi;
    }
    
    /**
     * Synchronized so only one handler is created. It runs on the host's common looper, so posted
     * messages are handled one at a time on that thread.
     */
    final synchronized Handler getHandler(){
        if (mSyncHandler == null){
            mSyncHandler = new ThumbHandler(this, mContext.getCommonThread().getLooper());
        }
        return mSyncHandler;
    }
    
    /**
     * Widths and heights of zero or less become the defaults, and the cached path comes from the
     * thumb row for the hash. With fixSize and no recorded path, the current account's directory
     * is scanned for a file starting with the hash and the path is stored. A file
     * "abc-240-240.jpg" satisfies a 200x200 request but gives null for 300x300; out receives the
     * file's own size.
     */
    final String getThumb(String hash, int width, int height, boolean fixSize, Rect out){
        String res = null;
        if (!TextUtils.isEmpty(hash)){
            try {
                if (width <= 0){
                    width = mDefThumbWidth;
                }
                if (height <= 0){
                    height = mDefThumbHeight;
                }
                KssThumb thumb = KssThumb.getThumb(mResolver, hash);
                res = thumb.getString("path");
                if (fixSize && TextUtils.isEmpty(res)){
                    res = findByPrefex(getThumbPath(mCurrentAccount), hash);
                    thumb.setAccountPath(mCurrentAccount, res);
                }
                
                if (isThumbAvailable(res, hash, width, height, out)){
                    // Only callers that do not fix the size count as an access; the row is
                    // committed in both cases so a path found by the scan is stored.
                    if (!fixSize){
                        thumb.markAccessed();
                    }
                    thumb.commitChange(mResolver);
                }else {
                    res = null;
                }
            }catch (Throwable t){
                throw t;
            }
        }
        return res;
    }
    
    /**
     * Tries the configured path, then a thumb_cache folder under FileUtils' cache root, then one
     * under the app cache dir, keeping the first that getDir accepts. Each chosen directory is set
     * to mode 0775. With a non-empty account, the result is that account's subfolder, or null if
     * it cannot be used.
     */
    final File getThumbPath(String account){
        File result = null;
        String path = mThumbPath;
        if (!TextUtils.isEmpty(path)){
            result = getDir(new File(path));
        }
        if (result == null){
            result = getDir(new File(FileUtils.getCacheRoot(mContext), THUMB_SUB_PATH));
        }
        /* Cache dir as some default path */
        if (result == null){
            result = getDir(new File(mContext.getCacheDir(), THUMB_SUB_PATH));
        }
        if (result != null){
            FileUtils.setPermissions(result.getAbsolutePath(), 0775, -1, -1);
        }
        if (result != null && !TextUtils.isEmpty(account)){
            result = getDir(new File(result, account));
            if (result != null){
                FileUtils.setPermissions(result.getAbsolutePath(), 0775, -1, -1);
            }
        }
        return result;
    }
    
    /**
     * Yields SYNC_STATE_UNSTART when no state was ever stored.
     */
    private int getThumbSyncState(){
        return mPreferences.getInt(PREF_KEY_THUMB_SYNC_STATE, SYNC_STATE_UNSTART);
    }
    
    /**
     * For mNetConfig 4 and scope 2, (4 >> 2) & 3 is 1, so the mobile mask 1 gives true and the
     * roaming mask 2 gives false.
     */
    private boolean getNetConfig(int scop, int mask){
        return (((mNetConfig >> scop) & NET_MASK_ALL) & mask) != 0;
    }
    
    /**
     * Runs at start and on every preference change, including the sync state writes made by
     * setThumbSyncState, so each of those writes reloads every field.
     */
    private void initPref(){
        setPrefValue(
                mPreferences.getLong(PREF_KEY_MAX_THUMB_SIZE, DEF_MAX_THUMB_SIZE), 
                mPreferences.getInt(PREF_KEY_MAX_THUMB_COUNT, DEF_MAX_THUMB_COUNT), 
                mPreferences.getString(PREF_KEY_THUMB_INTER_PATH, null), 
                mPreferences.getBoolean(PREF_KEY_THUMB_SYNC, DEF_THUMB_SYNC),
                mPreferences.getInt(PREF_KEY_THUMB_DEF_WIDTH, DEF_THUMB_WIDTH),
                mPreferences.getInt(PREF_KEY_THUMB_DEF_HEIGHT, DEF_THUMB_HEIGHT), 
                mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, DEF_NET_CONFIG));
        
        // While sync is enabled and not finished, each reload posts a MSG_GET_THUMB with no
        // request attached.
        if (mThumbSync && getThumbSyncState() != SYNC_STATE_DONE){
            getHandler().obtainMessage(MSG_GET_THUMB).sendToTarget();
        }
    }
    
    /**
     * Counts only regular files directly in the account's directory, stores the byte total and
     * count, and returns the total.
     */
    private synchronized long initThumbSize(String curUser){
        File dir = getThumbPath(curUser);
        File[] files = dir.listFiles();
        long total = 0;
        int count = 0;
        for (File f : files){
            if (f == null || !f.isFile())
                continue;
            total += f.length();
            count++;
        }
        mThumbSize = total;
        mThumbCount = count;
        return total;
    }
    
    /** @return -1: no network
     *           0: network not available
     *           1: network available */
    final int isNetAvailable(boolean checkWifi){
        if (!NetworkUtils.isNetworkConnected(mContext)){
            return -1;
        }
        // The sync scope reads bits 2 and 3 and the normal scope bits 0 and 1; NetworkUtils
        // decides from those two flags whether the current connection may be used.
        int scop = checkWifi ? NET_SCOP_THUMB_SYNC : NET_SCOP_THUMB_NORMAL;
        boolean canConn = NetworkUtils.isNetworkAllowed(mContext, 
                getNetConfig(scop, NET_MASK_MOBILE), 
                getNetConfig(scop, NET_MASK_ROAMING));
        return canConn ? 1 : 0;
    }
    
    /**
     * Parses names made by generateIndicator plus THUMB_EXT: "abc-240-160.jpg" loses its last four
     * characters and splits on '-' into hash, width and height. A name without exactly three
     * parts, or with non-numeric sizes, yields false. out is filled whenever the sizes parse, even
     * if the hash or size check then fails.
     */
    private static boolean isThumbAvailable(String path, String hash, int width, int height, Rect out){
        boolean result = false;
        if (!TextUtils.isEmpty(path)){
            File file = new File(path);
            if (file.exists() && file.isFile()){
                String name = file.getName();
                String key = name.substring(0, name.length() - THUMB_EXT.length());
                try{
                    String[] vals = key.split("-");
                    if (vals.length == 3){
                        boolean hashIsAvld = LangUtils.equals(vals[0], hash);
                        int fileWidth = Integer.parseInt(vals[1]);
                        int fileheight = Integer.parseInt(vals[2]);
                        result = hashIsAvld && (fileWidth >= width) && (fileheight >= height);
                        if (out != null){
                            out.set(0, 0, fileWidth, fileheight);
                        }
                    }
                }catch (Exception e){
                    result = false;
                }
           }
        }
        return result;
    }
    
    /**
     * With notDone, the state becomes SYNC_STATE_UNSTART, which the switch leaves alone. Otherwise
     * any state from SYNC_STATE_DATA_READY onward drops back to SYNC_STATE_DATA_READY, so the next
     * doSyncThumb collects tasks again without a provider refresh; the waiting states are left as
     * they are.
     */
    private synchronized void resetSyncState(boolean notDone){
        if (notDone){
            setThumbSyncState(SYNC_STATE_UNSTART);
        }
        switch (getThumbSyncState()){
        case SYNC_STATE_DATA_READY:
        case SYNC_STATE_PERPARING:
        case SYNC_STATE_RUNNING:
        case SYNC_STATE_PAUSE:
        case SYNC_STATE_DONE:
            setThumbSyncState(SYNC_STATE_DATA_READY);
            break;
        }
    }
    
    /**
     * Replaces the row's path with the new file and updates the counters by the difference. An
     * existing 10K old file replaced by a 12K file adds 2K and no file; with no old path, the new
     * length and one file are added. Always returns true.
     */
    final synchronized boolean saveToDB(final ThumbRequest req){
        if (req != null && req.file != null){
            KssThumb thumb = KssThumb.getThumb(mResolver, req.hash);
            String oldPath = thumb.getString("path");
            boolean fileExist = false;
            long oldSize = 0;
            if (!TextUtils.isEmpty(oldPath)){
                File file = new File(oldPath);
                // length() of a missing file is 0, so a stale path adds nothing to the size
                // change.
                oldSize = file.length();
                if (file.exists()){
                    fileExist = true;
                }
            }
            thumb.setAccountPath(req.account, req.file.getAbsolutePath());
            thumb.commitChange(mResolver);
            
            mThumbSize = mThumbSize + req.file.length() - oldSize;
            mThumbCount += 1 - (fileExist ? 1 : 0);
        }
        return true;
    }
    
    /**
     * Children merged by addRequest first copy the parent's state and are reported recursively.
     * Only requests with the sync flag emit ACTION_THUMB_LOADED, carrying "dest" on success, or
     * otherwise "error", which defaults to a ConnectException when the request holds none.
     */
    final void sendBroadcast(final ThumbRequest req, final boolean success) {
        Logger.debug(LOG_TAG, "sendBroadcast:" + System.currentTimeMillis() + " " + req.uri);
        
        if (req.children != null) {
            Iterator it = req.children.iterator();
            while(it.hasNext()){
                ThumbRequest child = (ThumbRequest) it.next();
                child.copyStateFrom(req);
                sendBroadcast(child, success);
            }
        }
        if (req.sync) {
            Intent intent = new Intent(KssService.ACTION_THUMB_LOADED);
            intent.putExtra("path", req.uri);
            intent.putExtra("key", req.hash);
            intent.putExtra("account", req.account);
            intent.putExtra("width", req.width);
            intent.putExtra("height", req.height);
            intent.putExtra("extra", req.extras);
            if (success && req.file != null){
                intent.putExtra("dest", req.file.getAbsolutePath());
            }else {
                Throwable t = req.error;
                if (t == null){
                    t = new ConnectException("Network is not available");
                }
                intent.putExtra("error", t);
            }
            mContext.sendBroadcast(intent);
        }
    }
    
    /**
     * commit writes synchronously and fires onSharedPreferenceChanged, which reloads preferences
     * through initPref.
     */
    final void setThumbSyncState(int state){
        mPreferences.edit().putInt(PREF_KEY_THUMB_SYNC_STATE, state).commit();
    }
    
    private void syncFileInfo(){
        KssProvider.callProvider(mResolver, KssProvider.getCallUri(),
                "refresh_path", mSyncFileUri.toString(), null);
    }
    
    /**
     * Only the two active states change: SYNC_STATE_WAIT_DATA becomes SYNC_STATE_WAIT_DATA_PAUSE
     * and SYNC_STATE_RUNNING becomes SYNC_STATE_PAUSE; doSyncThumb resumes both.
     */
    private synchronized void syncPause(){
        /* Set sync flag to puasing */
        switch (getThumbSyncState()){
        case SYNC_STATE_WAIT_DATA:
            setThumbSyncState(SYNC_STATE_WAIT_DATA_PAUSE);
            break;
        case SYNC_STATE_RUNNING:
            setThumbSyncState(SYNC_STATE_PAUSE);
            break;
        }
    }
    
    final void trimThumb(){
        if (mThumbSize <= mMaxThumbSize && mThumbCount <= mMaxThumbCount || mThumbSize <= mMaxThumbSize){
            return;
        }
    }
    
    /**
     * Yields "<key>.jpg" in dir, where key normally comes from getIndicator; if that file already
     * exists, dir is set to mode 0775 again.
     */
    static File generatePath(File dir, String key) {
        File path = new File(dir, key + THUMB_EXT);
        if (path.exists()) {
            FileUtils.setPermissions(dir.getAbsolutePath(), 0775, -1, -1);
        }
        return path;
    }
    /**
     * Same key as generatePath with a .tmp suffix, so a partial download has its own name until
     * the thumb file is written.
     */
    static File generateTempPath(File dir, String key) {
        return new File(dir, key + TEMP_EXT);
    }
    
    /**
     * "abc", 240, 160 gives "abc-240-160", the form that isThumbAvailable parses back.
     */
    private static String generateIndicator(String hashKey, int width, int height) {
        return String.format("%s-%d-%d", hashKey, width, height);
    }
    static String getIndicator(String hashKey, int width, int height) {
        return generateIndicator(hashKey, width, height);
    }
    
    /**
     * Returns the first listed file whose name starts with name and ends in .jpg, or null when dir
     * is null or nothing matches.
     */
    private static String findByPrefex(File dir, String name){
        String result = null;
        if (dir != null){
            File[] files = dir.listFiles();
            String fileName;
            for (File file : files){
                fileName = file.getName();
                if (fileName.startsWith(name) && fileName.endsWith(THUMB_EXT)){
                    result = file.getAbsolutePath();
                    Logger.info(LOG_TAG, "Found cache in local:" + result);
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Accepts an existing writable directory or a missing path that mkdirs creates. An existing
     * non-directory, an unwritable directory or any exception gives null, which moves getThumbPath
     * to its next choice.
     */
    private static File getDir(File dir) {
        File result = null;
        if (dir != null) {
            try {
                if (!dir.exists() || dir.isDirectory()) {
                    if (dir.isDirectory()) {
                        if (dir.canWrite()) {
                            result = dir;
                        }
                    } else if (dir.mkdirs()) {
                        result = dir;
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    // Sync cache
    private static final int THUMB_THREAD_COUNT = 5;
    /**
     * For each default file type, queries up to the remaining budget of files, newest first,
     * builds a sync request for each row with a sha1, and posts the list as MSG_ADD_REQS. The
     * budget counts every row read, including rows without a sha1. It returns true once any type
     * finishes; an exception stops the remaining types.
     */
    private boolean collectSyncTask(){
        // Collect picture then setMessage
        int count = 0;
        boolean success = false;
        Cursor c = null;
        
        try{
            int tyep[] = FileTypeRegistry.getInstance().getDefaultTypes();
            for (int type : tyep){
                if (count >= mMaxThumbCount){
                    break;
                }
                
                Uri uri = KssFileQuery.buildUriWithValues(
                        "/", 0, 127,
                        QueryType.FILE, type, null, NotifyMode.NOT_DO, false,
                        mMaxThumbCount - count, null);
                c = mResolver.query(uri, null, null, null, "-create_time");
                int cPathPos = c.getColumnIndexOrThrow("path");
                int cSha1Pos = c.getColumnIndexOrThrow("sha1");
                
                ArrayList arrayList = new ArrayList();
                for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), count++){
                    String sha1 = c.getString(cSha1Pos);
                    if (!TextUtils.isEmpty(sha1)){
                        ThumbRequest req = new ThumbRequest(mCurrentAccount, 
                                c.getString(cPathPos), sha1, -1, -1, null, false, true);
                        arrayList.add(req);
                    }
                }
                getHandler().obtainMessage(MSG_ADD_REQS, arrayList).sendToTarget();
                success = true;
                c.close();
            }
        } catch (Throwable e){
            Logger.error(LOG_TAG, "Unknow error.", e);
        } finally{
            if (c != null){
                c.close();
            }
        }
        return success;
    }
    
    /**
     * SYNC_STATE_UNSTART and SYNC_STATE_WAIT_DATA_PAUSE ask the provider to refresh and then wait
     * for data. SYNC_STATE_DATA_READY, SYNC_STATE_PAUSE and SYNC_STATE_PERPARING collect tasks,
     * then set SYNC_STATE_RUNNING and post MSG_GET_THUMB. If collecting fails, the state stays
     * SYNC_STATE_PERPARING, so the next call tries again.
     */
    final synchronized void doSyncThumb() {
        int state = getThumbSyncState();
        switch (state){
        case SYNC_STATE_RUNNING:
            Logger.info(LOG_TAG, "Thumb sync is running.");
            return;
        case SYNC_STATE_WAIT_DATA_PAUSE:
        case SYNC_STATE_UNSTART:
            syncFileInfo();
            setThumbSyncState(SYNC_STATE_WAIT_DATA);
            break;
        case SYNC_STATE_WAIT_DATA:
            Logger.info(LOG_TAG, "Thumb sync is waiting data.");
            break;
        case SYNC_STATE_DATA_READY:
        case SYNC_STATE_PAUSE:
        case SYNC_STATE_PERPARING:
            setThumbSyncState(SYNC_STATE_PERPARING);
            if (collectSyncTask()) {
                setThumbSyncState(SYNC_STATE_RUNNING);
                getHandler().obtainMessage(MSG_GET_THUMB).sendToTarget();
            }
            break;
        default:
            Logger.info(LOG_TAG, "Thumb sync is done.");
            break;
        }
    }

    // Interface for busines server
    @Override
    public void getNeedHandleAction(Set set) {
        // Listener
    }

    @Override
    public long computeUserDataSize(String curUser) {
        // Recounts from disk instead of using the counters kept by saveToDB.
        return initThumbSize(curUser);
    }

    @Override
    public void onLogined(String curUser) {
        // Events for any account other than the current one are ignored.
        if (LangUtils.equals(mCurrentAccount, curUser)){
            initThumbSize(curUser);
            syncThumb();
        }
    }
    
    @Override
    public void onDestroy() {
        // Pausing persists a resumable state before the listener is removed; setting mPreferences
        // to null makes a second call skip this block.
        if (mPreferences != null){
            syncPause();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            mPreferences = null;
        }
        if (mThumbExecutor != null){
            mThumbExecutor.shutdown();
            try {
                // Waits at most five seconds for running tasks; an interrupt ends the wait
                // silently.
                mThumbExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {}
        }
        mContext.unregisterReceiver(mFileSyncReceiver);
    }

    @Override
    public void onReceiveAction(Intent arg0) {
        // Listener
    }

    @Override
    public void syncThumb() {
        // Posts MSG_SYNC_THUMB only when sync is enabled, not finished, and apiCanWork passes;
        // otherwise the call does nothing until a later event retries.
        if (mThumbSync && getThumbSyncState() != SYNC_STATE_DONE){
            if (apiCanWork()) {
                getHandler().obtainMessage(MSG_SYNC_THUMB).sendToTarget();
            }
        }
    }

    @Override
    public void onCurrentAccountChanged(String oldUser, String newUser) {
        Logger.debug(LOG_TAG, "Current account is:" + newUser);
        // Set first so initThumbSize and syncThumb below work on the new account.
        mCurrentAccount = newUser;
        // Only a switch away from a different non-empty account pauses sync, deletes that
        // account's cache and drops the cached API.
        if (!TextUtils.isEmpty(oldUser) && !LangUtils.equals(oldUser, newUser)) {
            syncPause();
            cleanThumb(oldUser);
            mApi = null;
        }
        initThumbSize(newUser);
        syncThumb();
    }
    
    @Override
    public void onLogout(String oldUser) {
        // The cache is kept on logout; only sync and the API object are affected.
        if (LangUtils.equals(mCurrentAccount, oldUser)){
            syncPause();
            mApi = null;
        }
    }
    
    @Override
    public void onDataCleared(String account) {
        /* All  */
        if (TextUtils.isEmpty(account) || LangUtils.equals(account, mCurrentAccount)){
            // An empty account means all data; the state returns to SYNC_STATE_UNSTART, and an
            // empty account makes initThumbSize count the root cache directory.
            resetSyncState(true);
            initThumbSize(account);
            syncThumb();
        }
    }

    @Override
    public void onDeleteAccount(String account) {
        if (!LangUtils.equals(mCurrentAccount, account)){
        }
        // The current account is cleared whichever account is deleted, so apiCanWork fails until
        // onCurrentAccountChanged sets one.
        mCurrentAccount = "";
        syncPause();
        mApi = null;
        cleanThumb(account);
    }

    @Override
    public void onCreate() {
        // Listener
    }

    /**
     * Gives a sync blocked by network rules another try.
     */
    @Override
    public void onNetChanged() {
        syncThumb();
    }

    @Override
    public void onClearUserData(String curUser, boolean clearSettings) {
        cleanThumb(curUser);
    }
    
    // Interface to IThumbService

    @Override
    public void config(long size, int count, String thumb_path, boolean thumb_sync,
            int width, int height) {
        // Raw values are committed together; the listener then reloads them with floors applied.
        // resetSync compares against the floored fields, so a stored count of 10, held as 30,
        // counts as a change when 10 is sent again.
        SharedPreferences.Editor ed = mPreferences.edit();
        boolean resetSync = (size != mMaxThumbSize) || (count != mMaxThumbCount);
        ed.putLong(PREF_KEY_MAX_THUMB_SIZE, size);
        ed.putInt(PREF_KEY_MAX_THUMB_COUNT, count);
        ed.putString(PREF_KEY_THUMB_INTER_PATH, thumb_path);
        ed.putBoolean(PREF_KEY_THUMB_SYNC, thumb_sync);
        ed.putInt(PREF_KEY_THUMB_DEF_WIDTH, width);
        ed.putInt(PREF_KEY_THUMB_DEF_HEIGHT, height);
        ed.commit();
        
        if (thumb_sync){
            // Moves any state past data collection back to SYNC_STATE_DATA_READY so tasks are
            // collected again under the new limits.
            if (resetSync)
                resetSyncState(false);
            syncThumb();
        }
    }
    
    @Override
    public void configNetwork(int scop, boolean mobile, boolean roaming){
        int old = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, DEF_NET_CONFIG);
        int val = 0;
        if (mobile){
            val |= NET_MASK_MOBILE;
        }
        if (roaming){
            val |= NET_MASK_ROAMING;
        }
        // For scope 2 with mobile only: mask is 3 << 2 = 12, val is 1, and the result is (old &
        // ~12) | 4, which keeps the other scope's bits. The value is written only if it changed,
        // and the listener then reloads mNetConfig.
        int mask = NET_MASK_ALL << scop;
        int newConfig = (old & (~mask))
                | (val << scop);
        if (old != newConfig){
            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putInt(PREF_KEY_NETWORK_CONFIG, newConfig);
            ed.commit();
        }
    }
    
    @Override
    public String getThumb(String hashKey, int width, int height) {
        // Remote lookups pass fixSize false, so a hit is marked accessed and no directory scan
        // takes place.
        return getThumb(hashKey, width, height, false, null);
    }
    
    @Override
    public void loadThumb(String hashKey, String service_uri, int width, int height, Bundle extra, boolean broadcast) {
        Logger.debug(LOG_TAG, "loadThumb    :" + System.currentTimeMillis() + " " + service_uri);
        
        // With no connection or an empty key the request fails at once and is reported only if
        // broadcast was asked for; otherwise it goes to the handler thread.
        ThumbRequest req = new ThumbRequest(mCurrentAccount, service_uri, hashKey, width, height, extra, broadcast, false);
        if (!NetworkUtils.isNetworkConnected(mContext) || TextUtils.isEmpty(hashKey)){
            if (broadcast){
                sendBroadcast(req, false);
            }
        }else{
            getHandler().obtainMessage(MSG_GET_THUMB, req).sendToTarget();
        }
    }

    /**
     * Every key reloads all fields, so there is no per-key handling.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Init pref;
        initPref();
    }

    @Override
    public long needKeepService() {
        // Returns 0 when there is no account, or when sync is off or finished and no executor
        // thread is active; otherwise -1.
        long result = 0;
        if (!TextUtils.isEmpty(mCurrentAccount)){
            if (!mThumbSync || getThumbSyncState() == SYNC_STATE_DONE){
                if (mThumbExecutor.getActiveCount() <= 0){
                    result = 0;
                }else{
                    result = -1;
                }
            }else{
                result = -1;
            }
        }
        return result;
    }
    
    /**
     * Constructor of <code>KssThumbService</code>
     * @param context context of host
     */
    KssThumbService(KssService context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
        mThumbWaitRequest = new ArrayList();
        mRequestMap = new HashMap();
        // No core threads, and idle workers stop after one second; needKeepService reads its
        // active count.
        mThumbExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1000L, TimeUnit.MILLISECONDS, 
                new LinkedBlockingQueue());
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        mSyncFileUri = KssFileQuery.buildUri("/", 0, 
                127, QueryType.ALL, -1, null, NotifyMode.AUTO, true);

        IntentFilter syncFilter = FileProvider.getSyncBroadcastFilter();
        mFileSyncReceiver = new ThumbSyncReceiver(this);
        // Registered here and unregistered in onDestroy.
        mContext.registerReceiver(mFileSyncReceiver, syncFilter);
        
        // init loads preferences and may post MSG_GET_THUMB; syncPause then turns a persisted
        // SYNC_STATE_RUNNING or SYNC_STATE_WAIT_DATA from an earlier run into its paused state,
        // which doSyncThumb can resume.
        init();
        syncPause();
    }
}
