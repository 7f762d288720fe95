/*
 * Accepts transfer requests over a binder interface and turns each one into inserts, updates or
 * deletes of TransProvider rows. Each public task method packs the account, ids or paths into a
 * Bundle and puts the caller's ICallback in message.obj. addAction numbers the Message and wakes a
 * TransActionHandler on a background HandlerThread. nextAction hands the Messages back oldest
 * first, and doAction dispatches on message.what to a _do helper and reports a Result to the
 * callback. Network changes, login and logout pause or resume an account's rows directly.
 * updateFromProvider starts the scheduler and update thread that needKeepService watches.
 */
package cn.sybedor.android.kss;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.utils.NetworkUtils;
import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.log.Logger;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class KssTransService extends ITransService.Stub implements
        KssServiceListener {

    private static final String LOG_TAG = "KssTransService";
    /**
     * Gates the error log written in doAction when a token refresh or its retry fails.
     */
    private static final boolean SHOW_LOG = true;

    /**
     * Wake-up message that addAction sends to the handler. addAction removes any pending copy
     * first, so at most one waits in the handler queue.
     */
    private static final int MSG_ID_NEXT = 999;

    /**
     * Values of Message.what for queued actions. Each public task method sets exactly one of the
     * ten, and doAction switches on them.
     */
    private static final int MSG_ADD_UPLOAD_TASK      = 1001;
    private static final int MSG_ADD_DOWNLOAD_TASK    = 1002;
    private static final int MSG_REMOVE_ALL_TASK      = 1003;
    private static final int MSG_REMOVE_TASK_BY_ID    = 1004;
    private static final int MSG_PAUSE_TASK_BY_ID     = 1005;
    private static final int MSG_START_TASK_BY_ID     = 1006;
    private static final int MSG_REMOVE_ALL_FINISHED_TASK    = 1007;
    private static final int MSG_REMOVE_ALL_NOT_FINISHED_TASK= 1008;
    private static final int MSG_RESUME_ALL_TASK      = 1009;
    private static final int MSG_PAUSE_ALL_TASK       = 1010;

    /**
     * Values of EXTRA_NOTIFY_TYPE in ACTION_TRANS_NOTIFICATION broadcasts. onNetChanged sends
     * NOTIFY_RESUME_WIFI, NOTIFY_PAUSE_NO_NET and NOTIFY_PAUSE_IN_3G.
     */
    public static final int NOTIFY_CANCEL = 799;
    public static final int NOTIFY_PAUSE_IN_3G = 800;
    public static final int NOTIFY_PAUSE_NO_NET = 801;
    public static final int NOTIFY_RESUME_WIFI = 802;
    public static final int NOTIFY_RUN_IN_3G = 803;

    /**
     * Preference file and key holding the Wi-Fi-only setting. onCreate reads it with a default of
     * true and setOnlyUseWifi writes it.
     */
    private static final String PREF_NAME = "trans_service";
    private static final String ONLY_WIFI = "only_wifi";

    public static final String ACTION_TRANS = KssActions.ACTION_TRANS;
    public static final String ACTION_TRANS_NOTIFICATION =
                                        KssActions.ACTION_TRANS_NOTIFICATION;
    
    public static final String EXTRA_NOTIFY_TYPE = "notify_type";
    public static final String RUNNING_COUNT = "running_count";
    public static final String WAITING_COUNT = "waiting_count";
    
    final KssService mContext;

    /**
     * Cached copy of the ONLY_WIFI preference, read by canStartTrans.
     */
    private boolean mTransOnlyByWifi;

    private TransProviderObserver mObserver;

    
    /**
     * mLatestId is the last id handed out by addAction and mCurrentId the last one taken by
     * nextAction. onCreate resets both to -1, so the first action gets id 0.
     */
    private int mLatestId;
    private int mCurrentId;

    /**
     * Pending action Messages keyed by their id. addAction fills it and nextAction drains it, both
     * under this object's lock.
     */
    private SparseArray mActionMap;

    /**
     * The background thread and the handler on its looper that receive MSG_ID_NEXT; both are
     * created lazily.
     */
    private HandlerThread mTransThread;
    private Handler mHandler;
    /**
     * Created once by updateFromProvider. onNetChanged reads its running and pending counts and
     * skips the pause broadcast while it is still null.
     */
    TransScheduler mTransHandler;

    TransUpdateThread mUpdateThread;
    /**
     * Set by updateFromProvider. needKeepService keeps the service alive while it is true or the
     * update thread runs.
     */
    boolean updateRequested;

    HashMap<Integer, TransItem> mTransTasks = new HashMap<Integer, TransItem>();
    
    /**
     * API client for the logged-in account, set in onLogined. doAction uses it to refresh an
     * expired token; when it or its session is null, doAction marks the account expired instead.
     */
    private SybedorApi mApi;
    private KssAccountService mAccountService;
    
    /**
     * Size limit passed to every new upload TransItem. It is static, so all instances share one
     * value, and initAccount replaces it from the account's user info.
     */
    public static long UPLOAD_SIZE_LIMIT = 314572800L;

    /**
     * Only stores the host and creates the action map. The observer, account service, Wi-Fi
     * setting and ids are set up in onCreate, which must run before onNetChanged or initAccount
     * use the account service.
     */
    public KssTransService(KssService context) {
        mContext = context;
        mActionMap = new SparseArray();
    }

    @Override
    public void onCreate() {
        // Watches the provider URI with descendants included, so row changes made by the _do
        // helpers also reach the observer.
        mObserver = new TransProviderObserver(this);
        mContext.getContentResolver().registerContentObserver(
                TransProvider.getContentUri(), true, mObserver);

        mAccountService = (KssAccountService)
                        mContext.getSubService(KssAccountService.class);

        // Mode 0 is MODE_PRIVATE, and a missing key means Wi-Fi only.
        mTransOnlyByWifi = mContext.getSharedPreferences(PREF_NAME, 0)
                        .getBoolean(ONLY_WIFI, true);

        mCurrentId = -1;
        mLatestId = -1;
    }

    @Override
    public boolean isOnlyUseWifi() {
        return mTransOnlyByWifi;
    }

    @Override
    public void setOnlyUseWifi(boolean only) {
        // commit writes synchronously, so the stored value is saved before the field changes. The
        // new value only affects later canStartTrans calls.
        mContext.getSharedPreferences(PREF_NAME, 0).edit()
        .putBoolean(ONLY_WIFI, only).commit();
        mTransOnlyByWifi = only;
    }

    /**
     * Runs on the caller's thread, not the action queue, and does nothing without a current
     * account. Example: if canStartTrans is false, the network is connected and the scheduler
     * reports 2 running and 1 pending, count is 3, so NOTIFY_PAUSE_IN_3G is broadcast before the
     * rows are paused. With a count of 0 no broadcast is sent, but the rows are still paused.
     */
    @Override
    public void onNetChanged() {
        Logger.info(LOG_TAG, "onNetChange");
        String email = mAccountService.getCurrentAccount();
        if (email != null) {
            // Refreshes UPLOAD_SIZE_LIMIT first, so uploads queued afterwards use the account's
            // current limit.
            initAccount(email);
            if (canStartTrans(mContext)) {
                // A null Result is fine here because the resume helper never reads it. The resume
                // notice is broadcast even when no row changes.
                _doResumeAllTaskByAccount(email, null);
                Intent into = new Intent(ACTION_TRANS_NOTIFICATION);
                into.putExtra(EXTRA_NOTIFY_TYPE, NOTIFY_RESUME_WIFI);
                mContext.sendBroadcast(into);
            } else {
                if (mTransHandler != null) {
                    // Counted before the pause below, so it reflects the work that is about to
                    // stop.
                    int count = mTransHandler.runningCount()
                                + mTransHandler.pendingCount();
                    if (count > 0) {
                        Intent into = new Intent(ACTION_TRANS_NOTIFICATION);
                        if (!NetworkUtils.isNetworkConnected(mContext)) {
                            into.putExtra(EXTRA_NOTIFY_TYPE,
                                                    NOTIFY_PAUSE_NO_NET);
                        } else {
                            into.putExtra(EXTRA_NOTIFY_TYPE,
                                                    NOTIFY_PAUSE_IN_3G);
                        }
                        mContext.sendBroadcast(into);
                    }
                }
                _doPauseAllTaskByAccount(email, null);
            }
            // Makes sure the scheduler and update thread exist and sets updateRequested after the
            // status change.
            updateFromProvider();
        }
    }
    
    /**
     * Any failure, including a null user info, is swallowed and the previous limit stays in place.
     * A negative reported limit falls back to the default.
     */
    public void initAccount(String email) {
        if (email != null) {
            try {
                UPLOAD_SIZE_LIMIT = mAccountService.getUserInfo(email).getMaxUploadSize();
                if (UPLOAD_SIZE_LIMIT < 0) {
                    UPLOAD_SIZE_LIMIT = 314572800L;
                }
            } catch (Exception  e) {
            }
        }
    }

    /**
     * Passes the inverse of the Wi-Fi-only setting as NetworkUtils' second argument, so the answer
     * follows setOnlyUseWifi.
     */
    public synchronized boolean canStartTrans(Context context) {
        return NetworkUtils.isNetworkAllowed(context, !mTransOnlyByWifi, true);
    }
    
    /**
     * Like every task method below, this only queues a Message. The Bundle carries the account
     * (plus an id or paths where needed) and message.obj the callback; the work and the callback
     * happen later in doAction.
     */
    @Override
    public void pauseAllTask(String account, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_PAUSE_ALL_TASK);
        Bundle data = new Bundle();
        data.putString("account", account);
        message.setData(data);
        message.obj = callback;
        addAction(message);
    }
    
    @Override
    public void pauseTask(String account, int id, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_PAUSE_TASK_BY_ID);
        Bundle data = new Bundle();
        data.putString("account", account);
        data.putInt("_id", id);
        message.obj = callback;
        message.setData(data);
        addAction(message);
    }

    @Override
    public void resumeAllTask(String account, ICallback callback) {
        Message message = getHandler()
                                .obtainMessage(MSG_RESUME_ALL_TASK);
        Bundle data = new Bundle();
        data.putString("account", account);
        message.setData(data);
        message.obj = callback;
        addAction(message);
    }
    
    @Override
    public void resumeTask(String account, int id, ICallback callback) {
        Message message = getHandler().obtainMessage();
        message.what = MSG_START_TASK_BY_ID;
        Bundle data = new Bundle();
        data.putString("account", account);
        data.putInt("_id", id);
        message.setData(data);
        message.obj = callback;
        addAction(message);
    }
    
    /**
     * allTask travels under the key direct_task, which doAction reads with a default of false.
     */
    @Override
    public void removeTask(boolean allTask, String account,
                                    int id, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_REMOVE_TASK_BY_ID);
        Bundle data = new Bundle();
        data.putString("account", account);
        data.putInt("_id", id);
        data.putBoolean("direct_task", allTask);
        message.setData(data);
        message.obj = callback;
        addAction(message);
    }

    @Override
    public void removeAllFinishedTask(String account, ICallback callback) {
        Message message = getHandler().obtainMessage(
                MSG_REMOVE_ALL_FINISHED_TASK);
        Bundle data = new Bundle();
        data.putString("account", account);
        message.setData(data);
        message.obj = callback;
        addAction(message);
    }
    
    @Override
    public void removeAllNotFinishedTask(String account, ICallback callback) {
        Message message = getHandler().obtainMessage(
                MSG_REMOVE_ALL_NOT_FINISHED_TASK);
        Bundle data = new Bundle();
        data.putString("account", account);
        message.setData(data);
        message.obj = callback;
        addAction(message);
    }

    @Override
    public void removeAllTask(String account, ICallback callback) {
        Message message = getHandler().obtainMessage(MSG_REMOVE_ALL_TASK);
        Bundle data = new Bundle();
        data.putString("account", account);
        message.obj = callback;
        message.setData(data);
        addAction(message);
    }

    /**
     * This body throws no RemoteException itself; onReceiveAction still catches the declared one.
     */
    @Override
    public void addUploadTask(String account, String remotePath,
            String[] localPaths, ICallback callback) throws RemoteException {
        Message message = getHandler().obtainMessage();
        Bundle data = new Bundle();
        data.putStringArray("local_path", localPaths);
        data.putString("account", account);
        data.putString("remote_path", remotePath);
        message.setData(data);
        message.what = MSG_ADD_UPLOAD_TASK;
        message.obj = callback;
        addAction(message);
    }

    @Override
    public void addDownloadTask(boolean direct_task, String account,
            String[] remotePath, String localPath, ICallback callback) {
        Message message = getHandler().obtainMessage();
        Bundle data = new Bundle();
        data.putString("local_path", localPath);
        data.putStringArray("remote_path", remotePath);
        data.putString("account", account);
        data.putBoolean("direct_task", direct_task);
        message.setData(data);
        message.obj = callback;
        message.what = MSG_ADD_DOWNLOAD_TASK;
        addAction(message);
    }

    /**
     * Created on first use on the looper of getTransThread. It is synchronized so concurrent
     * binder calls share one handler.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new TransActionHandler(this, getTransThread().getLooper());
        }
        return mHandler;
    }

    /**
     * Ids are taken and stored under the lock, so concurrent callers get distinct, consecutive
     * ids. The Message comes from obtainMessage but is never sent itself; only the MSG_ID_NEXT
     * wake-up is. Removing any pending wake-up first keeps a single one for any number of queued
     * actions. Example: three quick calls store ids 0, 1 and 2 and leave one MSG_ID_NEXT in the
     * queue.
     */
    private int addAction(Message message) {
        int result;
        synchronized (this) {
            result = ++mLatestId;
            mActionMap.put(result, message);
        }
        Handler h = getHandler();
        h.removeMessages(MSG_ID_NEXT);
        h.sendEmptyMessage(MSG_ID_NEXT);
        return result;
    }

    /**
     * Walks ids upward from the last one taken, removing each, and returns the first Message
     * found, or null once the map is empty. Because addAction hands out consecutive ids, the next
     * id is normally present. Example: with ids 0 and 1 stored and mCurrentId at -1, calls return
     * id 0, then id 1, then null.
     */
    final synchronized Message nextAction() {
        Message message = null;
        while (message == null && mActionMap.size() > 0) {
            message = (Message)mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        return message;
    }

    /**
     * A null path array inserts nothing, one path uses insert and several use bulkInsert. Each row
     * is built by TransItem with the current UPLOAD_SIZE_LIMIT, and an empty array reaches
     * bulkInsert with no rows. Nothing is written to res.
     */
    private void _doAddUploadTask(Bundle data, Result res) {
        Logger.info(LOG_TAG, "_doAddUploadTask");
        String[] localPath = data
                .getStringArray("local_path");
        String remote = data.getString("remote_path");
        String account = data.getString("account");

        if (localPath != null) {
            Vector<ContentValues> values = new Vector<ContentValues>();
            for (String p : localPath) {
                TransItem tran = new TransItem(mContext, p, remote,
                        account, UPLOAD_SIZE_LIMIT);
                values.add(tran.getAllValues(false, false));
            }
            if (values.size() == 1) {
                mContext.getContentResolver().insert(
                        TransProvider.getContentUri(), values.elementAt(0));
            } else {
                mContext.getContentResolver().bulkInsert(
                        TransProvider.getContentUri(),
                        values.toArray(new ContentValues[values.size()]));
            }
        }
    }

    /**
     * A direct request must name exactly one remote path. The IllegalArgumentException, like any
     * other failure here, is caught by doAction and stored in the Result.
     */
    private void _doAddDownloadTask(Bundle data, Result res) {
        Logger.info(LOG_TAG, "_doAddDownloadTask");
        String local = data
                .getString("local_path");
        String[] remote = data
                .getStringArray("remote_path");
        String account = data.getString("account");

        Vector<ContentValues> vector = new Vector<ContentValues>();

        boolean direct = data
                .getBoolean("direct_task");
        if (direct && (remote == null || remote.length > 1)) {
            throw new IllegalArgumentException(
                    "direct download can only contains one task");
        }
        for (String r : remote) {
            TransItem ti = new TransItem(mContext, direct, r, local, account);
            vector.add(ti.getAllValues(false, false));
        }

        // Only a single-row insert reports the new row id, in the Result bundle under _id; a bulk
        // insert returns no id.
        if (vector.size() == 1) {
            long id = ContentUris.parseId(mContext.getContentResolver()
                    .insert(TransProvider.getContentUri(),
                            vector.elementAt(0)));
            res.getBundle().putInt("_id", (int)id);
        } else {
            mContext.getContentResolver().bulkInsert(
                    TransProvider.getContentUri(),
                    vector.toArray(new ContentValues[vector.size()]));
        }
    }

    /**
     * String.valueOf turns a null account into the text null. So a null account matches only rows
     * whose account is that text, unlike the helpers that drop the account filter on null.
     */
    private void _doRemoveAllTaskByAccount(String account, Result res) {
        Logger.info(LOG_TAG, "_doRemoveAllTask");
        StringBuilder builder = new StringBuilder();
        builder.append("account").append("=")
                .append(DatabaseUtils.sqlEscapeString(String.valueOf(account)));
        mContext.getContentResolver().delete(TransProvider.getContentUri(),
                builder.toString(), null);
    }

    /**
     * When allTask is false, the row is deleted by id and limited to the account when one is
     * given.
     */
    private void _doRemoveTaskByID(boolean allTask, int id, String account,
                                                    Result res) {
        Logger.info(LOG_TAG, "_doRemoveTaskByID");
        if (allTask) {
            // a direct task is deleted by its id without the account
            // limit, then every row sharing its identify id is deleted
            StringBuilder builder = new StringBuilder();
            // This where clause is used only by the second delete, with the id written as a quoted
            // literal.
            builder.append("identify_id").append(" = '").append(id)
                    .append("'");
            if (account != null) {
                builder.append(" and ").append("account")
                        .append("=").append(DatabaseUtils.sqlEscapeString(account));
            }
            mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(TransProvider.getContentUri(),
                            id), null, null);
            mContext.getContentResolver().delete(TransProvider.getContentUri(),
                    builder.toString(), null);
        } else if (account != null) {
            StringBuilder where = new StringBuilder();
            where.append("account").append("=")
                    .append(DatabaseUtils.sqlEscapeString(account));
            mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(TransProvider.getContentUri(),
                            id), where.toString(), null);
        } else {
            mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(TransProvider.getContentUri(),
                            id), null, null);
        }
    }

    /**
     * Sets the row to STATUS_PAUSED whatever its current status, with an account filter only when
     * an account is given.
     */
    private void _doPauseTaskByID(int id, String account, Result res) {
        Logger.info(LOG_TAG, "_doPauseTaskByID");
        StringBuilder where = null;
        if (account != null) {
            where = new StringBuilder();
            where.append("account").append("=")
                    .append(DatabaseUtils.sqlEscapeString(account));
        }
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(TransItem.STATUS_PAUSED));
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(
                        TransProvider.getContentUri(), id),
                values, where != null ? where.toString() : null,
                null);
    }

    /**
     * Mirrors _doPauseTaskByID but writes STATUS_WAITING, and no status is excluded.
     */
    private void _doStartTaskByID(int id, String account, Result res) {
        Logger.info(LOG_TAG, "_doStartTaskByID");
        // start pause task
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(TransItem.STATUS_WAITING));
        StringBuilder where = null;
        if (account != null) {
            where = new StringBuilder();
            where.append("account").append("=")
                    .append(DatabaseUtils.sqlEscapeString(account));
        }

        mContext.getContentResolver().update(
                ContentUris.withAppendedId(TransProvider.getContentUri(), id),
                values, where != null ? where.toString() : null, null);
    }

    /**
     * Rows with status 1405, 1406 or 1407 keep their status, and the account's other rows become
     * STATUS_PAUSED. As in _doRemoveAllTaskByAccount, a null account becomes the text null.
     */
    private void _doPauseAllTaskByAccount(String account, Result res) {
        Logger.info(LOG_TAG, "_doPauseAllTask");
        StringBuilder where = new StringBuilder();
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(TransItem.STATUS_PAUSED));
        where.append("status")
                .append(" not in('")
                .append(1406)
                .append("','")
                .append(1405)
                .append("','")
                .append(1407)
                .append("')")
                .append(" and ")
                .append("account")
                .append("=")
                .append(DatabaseUtils.sqlEscapeString(String.valueOf(account)));
        mContext.getContentResolver().update(TransProvider.getContentUri(),
                values, where.toString(), null);
    }

    /**
     * Only 1406 and 1407 are excluded, so rows in status 1405, which the pause above leaves alone,
     * are set to STATUS_WAITING here. A null account drops the account filter, so every account's
     * rows are resumed.
     */
    private void _doResumeAllTaskByAccount(String account, Result res) {
        Logger.info(LOG_TAG, "_doResumeAllTask");
        StringBuilder where = new StringBuilder();
        ContentValues values = new ContentValues();
        values.put("status",
                Integer.valueOf(TransItem.STATUS_WAITING));
        where.append("status")
                .append(" not in('")
                .append(1406)
                .append("','")
                .append(1407)
                .append("')");
        if (account != null)
            where.append(" and ").append("account").append("=")
                    .append(DatabaseUtils.sqlEscapeString(account));
        mContext.getContentResolver().update(TransProvider.getContentUri(),
                values, where.toString(), null);
    }

    /**
     * Deletes rows whose status is 1406, for one account or, when the account is null, for all
     * accounts.
     */
    private void _doRemoveAllFinishedTaskByAccount(String account, Result res) {
        Logger.info(LOG_TAG, "_doRemoveAllFinishedTask");
        StringBuilder where = new StringBuilder();
        where.append("status").append("=")
                .append(1406);
        if (account != null)
            where.append(" and ").append("account").append("=")
                    .append(DatabaseUtils.sqlEscapeString(account));
        mContext.getContentResolver().delete(TransProvider.getContentUri(),
                where.toString(),
                null);
    }

    /**
     * Opposite of the method above: deletes every row whose status is not 1406, with the same
     * null-account rule.
     */
    private void _doRemoveAllNotFinishedTask(String account, Result res) {
        Logger.info(LOG_TAG, "_doRemoveAllNotFinishedTask");
        StringBuilder builder = new StringBuilder();
        builder.append("status")
                .append(" not in(")
                .append(1406)
                .append(")");
        if (account != null)
            builder.append(" and ").append("account").append("=")
                    .append(DatabaseUtils.sqlEscapeString(account));
        mContext.getContentResolver().delete(TransProvider.getContentUri(),
                builder.toString(), null);
    }

    /**
     * Entry point without retry; the Result reaches the caller only through the message's
     * callback.
     */
    public void doAction(Message message) {
        doAction(message, false);
    }

    /**
     * An obj that is not an ICallback is ignored. On a SybedorException with code 15, the first
     * attempt refreshes the token through mApi and runs the whole action again with retry set. A
     * second code 15, or a missing API or session, marks the account expired. The retried call
     * never fires the callback, so the caller gets one done call carrying the retry's Result, or
     * the first error if refreshToken throws.
     */
    public Result doAction(Message message, boolean retry) {
        Result result = new Result();
        ICallback callback =
                ((message.obj != null && message.obj instanceof ICallback)
                        ? (ICallback) (message.obj) : null);
        Bundle data = message.getData();
        String account = null;
        if (data != null) {
            account = data.getString("account");
        }
        try {
            switch (message.what) {
                case MSG_PAUSE_ALL_TASK:
                    _doPauseAllTaskByAccount(account, result);
                    break;

                case MSG_PAUSE_TASK_BY_ID: {
                    // getInt returns 0 when _id is missing.
                    int id = data
                            .getInt("_id");
                    _doPauseTaskByID(id, account, result);
                    break;
                }

                case MSG_START_TASK_BY_ID: {
                    int id = data
                            .getInt("_id");
                    _doStartTaskByID(id, account, result);
                    break;
                }

                case MSG_REMOVE_TASK_BY_ID: {
                    int id = data.getInt("_id");
                    _doRemoveTaskByID(
                            data.getBoolean("direct_task",
                                    false), id, account, result);
                    break;
                }

                case MSG_REMOVE_ALL_FINISHED_TASK:
                    _doRemoveAllFinishedTaskByAccount(account, result);
                    break;

                case MSG_REMOVE_ALL_NOT_FINISHED_TASK:
                    _doRemoveAllNotFinishedTask(account, result);
                    break;

                case MSG_REMOVE_ALL_TASK:
                    _doRemoveAllTaskByAccount(account, result);
                    break;

                case MSG_ADD_DOWNLOAD_TASK:
                    _doAddDownloadTask(message.getData(), result);
                    break;

                case MSG_ADD_UPLOAD_TASK:
                    _doAddUploadTask(message.getData(), result);
                    break;

                case MSG_RESUME_ALL_TASK:
                    _doResumeAllTaskByAccount(account, result);
                    break;

            }
        } catch (Throwable e) {
            result.setError(e);
            // error code 15: the authorization has expired
            if ((e instanceof SybedorException)
                    && (((SybedorException) e).getErrorCode() == 15)) {
                if (retry || mApi == null || mApi.getSession() == null) {
                    accountExpired(account);
                } else {
                    try {
                        mApi.refreshToken();
                        result = doAction(message, true);
                    } catch (Throwable te) {
                        if (SHOW_LOG) {
                            Logger.error(LOG_TAG, "doAction", te);
                        }
                    }
                }
            }
        }
        if (!retry && callback != null) {
            try {
                callback.done(result);
            } catch (RemoteException e) {
                Logger.error(LOG_TAG, "Unscheduled exception.", e);
            }
        }
        return result;
    }

    /**
     * Looks the account service up again instead of using mAccountService, so it does not rely on
     * onCreate having run.
     */
    public void accountExpired(String account) {
        ((KssAccountService) mContext
                .getSubService(KssAccountService.class))
                .markAuthExpired(account);
    }

    /**
     * Starts a new thread when none exists or the previous one has died.
     */
    synchronized HandlerThread getTransThread() {
        if (mTransThread == null || !mTransThread.isAlive()) {
            mTransThread = new HandlerThread("Trans BG Thread");
            mTransThread.start();
        }
        return mTransThread;
    }

    @Override
    public void getNeedHandleAction(Set set) {
        set.add(KssActions.ACTION_UPLOADFILES);
    }

    @Override
    public void onCurrentAccountChanged(String oldAccount, String currentAccount) {

    }

    @Override
    public void onDataCleared(String account) {

    }

    /**
     * Runs on the caller's thread, bypassing the action queue.
     */
    @Override
    public void onDeleteAccount(String account) {
        _doRemoveAllTaskByAccount(account, null);
    }

    @Override
    public void onClearUserData(String accountId, boolean clearAll) {
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Keeps the account's API client for doAction's token refresh and makes sure the scheduler and
     * update thread exist. A null account does only the latter.
     */
    @Override
    public void onLogined(String account) {
        if (account != null) {
            mApi = ((KssAccountService) mContext
                    .getSubService(KssAccountService.class)).getApi(account);
        }
        updateFromProvider();
    }

    /**
     * Pauses the account's rows directly on the caller's thread, with the same status exclusions
     * as pauseAllTask.
     */
    @Override
    public void onLogout(String account) {
        _doPauseAllTaskByAccount(account, null);
    }

    @Override
    public long computeUserDataSize(String arg0) {
        return 0;
    }

    /**
     * Reads remote_path and the files array from the extras and queues an upload for the current
     * account with no callback. An empty account drops the request.
     */
    @Override
    public void onReceiveAction(Intent intent) {
        String action = intent.getAction();
        Logger.debug(LOG_TAG, "upload action" + action);
        if (action.equals(KssActions.ACTION_UPLOADFILES)) {
            String toPath = intent.getExtras().getString(
                    "remote_path");
            String[] filePaths = intent.getExtras().getStringArray("files");
            try {
                String account = ((KssAccountService) mContext
                        .getSubService(KssAccountService.class))
                        .getCurrentAccount();
                if (!TextUtils.isEmpty(account)) {
                    addUploadTask(account, toPath, filePaths, null);
                }
            } catch (RemoteException e) {
                Logger.error(LOG_TAG, "upload files error", e);
            }
        }
    }

    /**
     * Synchronized with needKeepService. The scheduler and update thread are each created only
     * while their field is null, so repeat calls just set updateRequested again.
     */
    final synchronized void updateFromProvider() {
        updateRequested = true;
        if (mTransHandler == null) {
            mTransHandler = new TransScheduler(mContext);
        }
        if (mUpdateThread == null) {
            mUpdateThread = new TransUpdateThread(this);
            mUpdateThread.start();
        }
    }

    /**
     * Returns -1 while an update is requested or the update thread is alive, and 0 otherwise.
     */
    @Override
    public long needKeepService() {
        synchronized (this) {
            return (updateRequested || mUpdateThread != null
                    && mUpdateThread.isAlive()) ? -1 : 0;
        }
    }
}
