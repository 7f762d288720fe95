/*
 * Keeps the locally cached file tree and share tree of the current account in step with the remote
 * service, using tasks queued on a SyncTaskHandler. trySync reads the saved sync state and network
 * settings, then queues a full (flag 4) or part (flag 2) sync for each tree that still needs one.
 * onComplete records how far each tree got, and after a full sync it queues a cursor-based diff
 * through syncDiff. Cursors, sync states, the synced account and network settings all live in one
 * preferences file. generateHandler must run before any method that queues work or stops the
 * handler, because that is where mHandler is created.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;

import org.apache.http.util.LangUtils;

import cn.sybedor.android.utils.NetworkUtils;
import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.log.Logger;

public class KssFileInfoService extends AbsKssSubService implements KssCompleteListener {
    private static final String LOG_TAG = "KssFileInfoService";

    private static final boolean LOGV = false;

    public static final String ACTION_REFRESH = KssActions.ACTION_REFRESH;

    /**
     * Preferences file holding every key below; saveCursor opens it by this name rather than
     * through mPreferences.
     */
    private static final String PREF_NAME = "kss_file_info_serv";
    private static final String PREF_KEY_CURENT_FILE_CURSOR = "cursor_curent_file";

    /**
     * Each tree has three cursor keys: current, old (the previous current, moved there by
     * saveCursor) and last, which the code here only clears in onDataCleared.
     */
    private static final String PREF_KEY_OLD_FILE_CURSOR = "cursor_old_file";
    private static final String PREF_KEY_LAST_FILE_CURSOR = "cursor_last_file";
    private static final String PREF_KEY_CURENT_SHARE_CURSOR = "cursor_curent_share";
    private static final String PREF_KEY_OLD_SHARE_CURSOR = "cursor_old_share";
    private static final String PREF_KEY_LAST_SHARE_CURSOR = "cursor_last_share";

    /**
     * Part-sync depth per tree; getPartSyncDepth falls back to 2 when unset.
     */
    private static final String PREF_KEY_FILE_PART_SYNC_DEPTH = "file_part_depth";

    private static final String PREF_KEY_SHARE_PART_SYNC_DEPTH = "share_part_depth";
    /**
     * Account that the stored states and cursors belong to, compared by trySync and the clear
     * callbacks against the account they are given.
     */
    private static final String PREF_KEY_SYNCED_ACCOUNT = "synced_account";
    private static final String PREF_KEY_FILE_SYNCED = "file_synced";
    private static final String PREF_KEY_SHARE_SYNCED = "share_synced";
    private static final String PREF_KEY_NETWORK_CONFIG = "network_config";

    /**
     * Bit offsets into the network config int: full-sync settings sit at bit 0, part-sync settings
     * at bit 3.
     */
    public static final int NET_SCOP_SYNC_NORMAL = 0;
    public static final int NET_SCOP_SYNC_PART = 3;
    /**
     * Ordered so that a larger value means more complete, which isSynced (>=) and onComplete (>)
     * rely on.
     */
    private static final int STATE_NOT_SYNCED = 0;
    private static final int STATE_PART_SYNCED = 1;
    private static final int STATE_SYNCED = 2;

    /**
     * Each scope stores these three bits at its offset: mobile, roaming and other networks.
     */
    private static final int NET_MASK_MOBILE = 1 << 0;
    private static final int NET_MASK_ROAMING = 1 << 1;
    private static final int NET_MASK_OTHER = 1 << 2;
    private static final int NET_MASK_ALL = NET_MASK_MOBILE | NET_MASK_ROAMING | NET_MASK_OTHER;
    /**
     * With this default, scope 0 reads (60 >> 0) & 7 = 4, so only "other" is allowed, and scope 3
     * reads (60 >> 3) & 7 = 7, so all three are allowed.
     */
    private static final int NET_MASK_DEFAULT = 60;

    private static final int SCOP_BIT_NET = 3;

    public static final String EXTRA_ACCOUNT = "account";

    private KssAccountService mAccountService;
    /**
     * Created in generateHandler; addTask, reportTask, trySync and the clear callbacks dereference
     * it without a null check.
     */
    private SyncTaskHandler mHandler;

    /**
     * Registered for the push broadcast in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new CursorChangeReceiver(this);

    KssFileInfoService(KssService serv) {
        super(serv, PREF_NAME, true);
    }

    private void addTask(SyncTask task) {
        mHandler.enqueue(task);
    }

    /**
     * Shifts the stored config down to the scope offset and tests one mask bit, e.g. bit 3 with
     * NET_MASK_MOBILE on 60 gives 7 & 1 = 1, so true.
     */
    private boolean getNetConfig(int bit, int scop) {
        int v = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, NET_MASK_DEFAULT);
        return ((v >> bit) & NET_MASK_ALL & scop) != 0;
    }

    private boolean networkReady() {
        return NetworkUtils.isNetworkConnected(mService);
    }

    /**
     * Queues a cursor diff from the saved current cursor of one tree (null when none is saved)
     * with flag 4 and no completion listener; does nothing when no account is current.
     */
    final void syncDiff(boolean share) {
        String account = getAccountService().getCurrentAccount();
        if (TextUtils.isEmpty(account)) {
            return;
        }
        String cursor = share ?
                mPreferences.getString(PREF_KEY_CURENT_SHARE_CURSOR, null)
                : mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
        CursorSyncTask cursorTask = new CursorSyncTask(
                this, account, cursor, share, null, null, 4);
        addTask(cursorTask);
    }

    /**
     * Decides which trees need syncing and queues their tasks; it is called on create, on account
     * change, on network change and after data is cleared.
     */
    private void trySync() {
        int file_synced = mPreferences.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED);
        int share_synced = mPreferences.getInt(PREF_KEY_SHARE_SYNCED, STATE_NOT_SYNCED);
        String synced = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        KssAccountService serv = getAccountService();
        String account = serv.getCurrentAccount();
        // Only a switch between two non-empty accounts clears the old account's data; the local
        // states are reset so both trees are queued again.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(synced)
                && !TextUtils.equals(account, synced)) {
            onClearUserData(synced, false);
            file_synced = STATE_NOT_SYNCED;
            share_synced = STATE_NOT_SYNCED;
        }
        // The current account is saved even when it is empty, so the stored synced account follows
        // the current one before any network check.
        mPreferences.edit().putString(PREF_KEY_SYNCED_ACCOUNT, account).commit();
        mHandler.setAccount(account);

        SybedorApi api = serv.getApi(account);
        // Without an API client or a connection nothing is queued; the next network or account
        // change calls trySync again.
        if (api == null || !networkReady())
            return;

        int mode;
        // Full-sync networks are tried first; if only part-sync networks are allowed the mode
        // drops to 2, and with neither no task is queued.
        if (isNetAllowed(true)) {
            mode = 4;
        } else if (isNetAllowed(false)) {
            mode = 2;
        } else {
            return;
        }
        // A part-synced tree is upgraded only when full sync is allowed now; a fully synced tree
        // is never queued here.
        if (file_synced == STATE_NOT_SYNCED
                || (file_synced == STATE_PART_SYNCED
                        && mode == 4)) {
            String cursor = mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
            SyncTask task;
            // No saved file cursor means a cursor task starting from scratch; otherwise the whole
            // tree is re-queried from "/".
            if (cursor == null) {
                task = new CursorSyncTask(
                        this, account, null, false, null, this, mode);
            } else {
                Uri uri = KssFileQuery.buildQueryUriWithMode(
                        "/", 0,
                        127, QueryType.ALL, 1, null);
                task = new KssFileInfoSyncTask(this, account, uri, this, mode);
            }
            addTask(task);
        }
        // The share tree always syncs by query from the share root; its cursor is not consulted
        // here.
        if (share_synced == STATE_NOT_SYNCED || (share_synced == STATE_PART_SYNCED
                && mode == 4)) {
            Uri uri = KssFileQuery.buildQueryUriWithMode(
                    KssFolder.getShareRoot(), 0,
                    127, QueryType.ALL, 2, null);
            SyncTask task = new KssFileInfoSyncTask(this, account, uri, this, mode);
            addTask(task);
        }
    }

    /**
     * Looked up lazily from the owning service and cached for later calls.
     */
    KssAccountService getAccountService() {
        if (mAccountService == null)
            mAccountService = (KssAccountService) mService.getSubService(KssAccountService.class);
        return mAccountService;
    }

    SybedorApi getApi(String account) {
        return getAccountService().getApi(account);
    }

    /**
     * Passes a task's result on to the handler, which is expected to advance its queue.
     */
    void reportTask(SyncTask task, boolean finished) {
        mHandler.onTaskComplete(task, finished);
    }

    /**
     * Stores a new current cursor for one tree and keeps the previous one under the old key; an
     * empty cursor is logged and ignored.
     */
    void saveCursor(boolean share, String cursor) {
        if (TextUtils.isEmpty(cursor)) {
            Logger.warn(LOG_TAG, "cursor is null.");
            return;
        }
        SharedPreferences pref = mService.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        String c_key, old_key;
        if (share) {
            c_key = PREF_KEY_CURENT_SHARE_CURSOR;
            old_key = PREF_KEY_OLD_SHARE_CURSOR;
        } else {
            c_key = PREF_KEY_CURENT_FILE_CURSOR;
            old_key = PREF_KEY_OLD_FILE_CURSOR;
        }
        final String old = pref.getString(c_key, null);
        // Writing only on change keeps the old key from being overwritten by a repeat: saving "b"
        // over "a" stores current "b" and old "a", and saving "b" again changes nothing.
        if (!LangUtils.equals(cursor, old)) {
            pref.edit().putString(c_key, cursor)
                    .putString(old_key, old)
                    .commit();
        }
    }

    /**
     * Requires a connection, then checks the "other" bit of the chosen scope and asks NetworkUtils
     * whether the active network fits the scope's mobile and roaming bits.
     */
    boolean isNetAllowed(boolean sync_all) {
        if (!NetworkUtils.isNetworkConnected(mService))
            return false;
        int index = sync_all ? NET_SCOP_SYNC_NORMAL : NET_SCOP_SYNC_PART;
        return (getNetConfig(index, NET_MASK_OTHER) &&
                NetworkUtils.isNetworkAllowed(mService,
                        getNetConfig(index, NET_MASK_MOBILE),
                        getNetConfig(index, NET_MASK_ROAMING)));
    }

    /**
     * With full true only STATE_SYNCED counts; otherwise part-synced or better is enough.
     */
    boolean isSynced(boolean share, boolean full) {
        String key = share ? PREF_KEY_SHARE_SYNCED : PREF_KEY_FILE_SYNCED;
        int state = full ? STATE_SYNCED : STATE_PART_SYNCED;
        return mPreferences.getInt(key, STATE_NOT_SYNCED) >= state;
    }

    /**
     * Rewrites the three bits of one scope and keeps the other scope's bits.
     */
    public void configNetwork(int scop, boolean other, boolean mobile, boolean roming) {
        int config = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, NET_MASK_DEFAULT);
        int value = mobile ? NET_MASK_MOBILE : 0;
        if (roming)
            value |= NET_MASK_ROAMING;
        if (other)
            value |= NET_MASK_OTHER;
        // each scope keeps its three mask bits at offset scop
        value = value << scop | (~(NET_MASK_ALL << scop) & config);
        // Example: scope 0 with only other set gives value 4, and the kept bits are ~7 & 60 = 56,
        // so 4 | 56 = 60; that equals the default, so nothing is written.
        if (config != value) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(PREF_KEY_NETWORK_CONFIG, value);
            editor.commit();
        }
    }

    @Override
    protected Handler generateHandler(Looper looper) {
        // The handler is given the last synced account at once, before trySync has run.
        mHandler = new SyncTaskHandler(looper, mService);
        String account = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        mHandler.setAccount(account);
        return mHandler;
    }

    public String getCursor(boolean share) {
        String key = share ? PREF_KEY_CURENT_SHARE_CURSOR : PREF_KEY_CURENT_FILE_CURSOR;
        return mPreferences.getString(key, null);
    }

    @Override
    public void getNeedHandleAction(Set actions) {
        actions.add(ACTION_REFRESH);
    }

    public int getPartSyncDepth(boolean share) {
        return share ? mPreferences.getInt(PREF_KEY_SHARE_PART_SYNC_DEPTH,
                2)
                : mPreferences.getInt(PREF_KEY_FILE_PART_SYNC_DEPTH,
                        2);
    }

    @Override
    public synchronized long needKeepService() {
        if (mHandler != null && mHandler.hasPendingWork())
            return -1L;
        return super.needKeepService();
    }

    @Override
    public void onClearUserData(String account, boolean left) {
        super.onClearUserData(account, left);

        // Only a full clear of the synced account stops pending sync work and asks the provider to
        // run its "rebuild" method.
        if (!left) {
            String synced = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
            if (TextUtils.equals(account, synced)) {
                mHandler.stop();
                ContentResolver cr = mResolver;
                KssProvider.callProvider(cr, KssProvider.getCallUri(),
                        "rebuild", null, null);
            }
        }
    }

    /**
     * Only a finished task moves the sync state; a commit notice leaves it untouched.
     */
    @Override
    public void onComplete(SyncTask task, boolean finished) {
        if (!finished)
            return;

        // flag 4 marks a full sync, flag 2 a part sync
        int mask = task.combinedFlags();
        // f and s are the full and part flags taken from combinedFlags.
        boolean f = (mask & 4) != 0;
        boolean s = (mask & 2) != 0;
        // The state moves only for a cached result, and not when the flag found in combinedFlags
        // is also reported by hasFlag on the task itself.
        if (!task.isCachedResult()
                || (f && task.hasFlag(4))
                || (s && task.hasFlag(2))) {
            return;
        }

        boolean share = task.isShareMode();
        boolean file = !share;
        SharedPreferences.Editor editor = mPreferences.edit();
        // Full wins over part, so a mask holding both flags records STATE_SYNCED.
        int state = f ? STATE_SYNCED :
                (s ? STATE_PART_SYNCED : STATE_NOT_SYNCED);
        if (state != STATE_NOT_SYNCED) {
            if (file) {
                // The stored state only ever rises here; a part result after a full sync leaves
                // STATE_SYNCED in place.
                if (state > mPreferences.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED))
                    editor.putInt(PREF_KEY_FILE_SYNCED, state);
                // Once a tree is fully synced, a diff from its saved cursor is queued straight
                // away.
                if (f)
                    syncDiff(false);
            }
            if (share) {
                if (state > mPreferences.getInt(PREF_KEY_SHARE_SYNCED, STATE_NOT_SYNCED))
                    editor.putInt(PREF_KEY_SHARE_SYNCED, state);
                if (f)
                    syncDiff(true);
            }
            editor.commit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(
                "cn.sybedor.android.push");
        // The receiver is registered before the first sync attempt.
        mService.registerReceiver(mReceiver, filter);
        trySync();
    }

    @Override
    public void onCurrentAccountChanged(String prev, String current) {
        super.onCurrentAccountChanged(prev, current);
        if (!TextUtils.isEmpty(current)) {
            trySync();
        }
    }

    @Override
    public void onDataCleared(String account) {
        super.onDataCleared(account);
        String synced = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        // An empty account clears regardless of which account was synced.
        if (TextUtils.isEmpty(account) || TextUtils.equals(account, synced)) {
            mHandler.stop();
            // All states, cursors and the synced account are reset in one commit, so the following
            // trySync starts both trees from scratch.
            mPreferences.edit()
                    .putInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED)
                    .putInt(PREF_KEY_SHARE_SYNCED, STATE_NOT_SYNCED)
                    .putString(PREF_KEY_SYNCED_ACCOUNT, null)
                    .putString(PREF_KEY_OLD_SHARE_CURSOR, null)
                    .putString(PREF_KEY_CURENT_SHARE_CURSOR, null)
                    .putString(PREF_KEY_LAST_SHARE_CURSOR, null)
                    .putString(PREF_KEY_OLD_FILE_CURSOR, null)
                    .putString(PREF_KEY_CURENT_FILE_CURSOR, null)
                    .putString(PREF_KEY_LAST_FILE_CURSOR, null)
                    .commit();
            mHandler.setAccount((String) null);
            trySync();
        }
    }

    @Override
    public void onDeleteAccount(String account) {
        super.onDeleteAccount(account);
        onClearUserData(account, false);
    }

    @Override
    public void onDestroy() {
        mService.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onNetChanged() {
        super.onNetChanged();
        trySync();
    }

    @Override
    public void onReceiveAction(Intent intent) {
        if (intent == null)
            return;

        Uri uri = intent.getData();
        String account = intent.getStringExtra(EXTRA_ACCOUNT);
        KssAccountService as = getAccountService();
        String current = as.getCurrentAccount();
        if (TextUtils.isEmpty(account))
            account = current;

        // Flag 1 marks these tasks as refresh requests rather than full or part syncs.
        KssFileInfoSyncTask task = new KssFileInfoSyncTask(
                this, account, uri, null, 1);
        SyncTask executeTask = task;
        // Only the current account with an API client may run; the type read from the task's query
        // decides between the file tree (0 and 1) and the share tree (2).
        if (LangUtils.equals(account, current)
                && as.getApi(account) != null) {
            switch (task.dbTask.getInt("type")) {
                case 0:
                case 1:
                    // Unless the refresh is forced, a fully synced tree is refreshed by a cursor
                    // diff that carries the request URI, instead of a full query.
                    if (task.params.refreshMode != NotifyMode.FORCE
                            && mPreferences.getInt(PREF_KEY_FILE_SYNCED,
                                    STATE_NOT_SYNCED) == STATE_SYNCED) {
                        executeTask = new CursorSyncTask(this, account,
                                mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR,
                                        null),
                                false, uri, null, 1);
                    }
                    break;
                case 2:
                    if (task.params.refreshMode != NotifyMode.FORCE
                            && mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
                                    STATE_NOT_SYNCED) == STATE_SYNCED) {
                        executeTask = new CursorSyncTask(this, account,
                                mPreferences.getString(PREF_KEY_CURENT_SHARE_CURSOR,
                                        null),
                                true, uri, null, 1);
                    }
                    break;
            }
            addTask(executeTask);
        } else {
            // The unqueued task is given error code 20, and the service is asked to stop.
            task.setError(
                    new SybedorException(20,
                            "SyncInfo can't work for account " + account));
            Logger.warn(LOG_TAG, "The request target account isn't logined or " +
                    "current. Stop sync task.");
            mService.scheduleStop();
        }
    }

    /**
     * Negative inputs become 0, and the share depth is stored 2 higher than given, e.g. (3, 1)
     * stores file 3 and share 3.
     */
    public void setPartSyncDepth(int file, int share) {
        file = Math.max(0, file);
        share = Math.max(0, share);
        share += 2;
        mPreferences.edit().putInt(PREF_KEY_FILE_PART_SYNC_DEPTH, file)
                .putInt(PREF_KEY_SHARE_PART_SYNC_DEPTH, share).commit();
    }
}
