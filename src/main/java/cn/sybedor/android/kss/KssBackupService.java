/*
 * Runs automatic folder backup for the current account as a binder service. Account, login and
 * network callbacks start or stop it, and AutoBackupSettings supplies the enabled flag, the
 * Wi-Fi-only flag and the folder list. Starting collects the configured local folders, creates a
 * file watcher, registers a sync receiver and asks the provider to refresh the server backup root.
 * Changed files and retried failures are queued in mFileWaitUpload, and a delayed upload message
 * goes to a handler on the service's common thread. Failures are moved to mFaildUploadFile and
 * reported through mNotificationHandler, while mStopServiceFlag stops double starts and tells a
 * stop what to release.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.sybedor.transfer.core.TransferResult;
import com.sybedor.client.SybedorApi;
import com.sybedor.log.Logger;
import cn.sybedor.android.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.http.util.LangUtils;

public class KssBackupService extends IBackupService.Stub
		implements KssServiceListener, FileChangeListener {
	private static final String LOG_TAG = "KssBackupService";
	
	private static final int UPLOAD_THREAD_COUNT = 1;
	/**
	 * 300 * 1024 * 1024 = 314,572,800 bytes, which still fits in int arithmetic; OnFileChanged
	 * skips regular files larger than this.
	 */
	public static final long BACKUP_MAXSIZE = 300 * 1024 * 1024;
	
	/**
	 * Server-side root for all backups; collectUploadTask appends the local folder's name, so a
	 * folder named DCIM maps to this root plus File.separator plus "DCIM".
	 */
	public static final String BACKUP_ROOT_PATH_SERVER = "/移动设备/" + Build.MODEL;

	/**
	 * Message codes for the handler from getHandler; MSG_UPLOAD_FILE is always removed before a
	 * delayed re-post, so a burst of triggers collapses into one message.
	 */
	private static final int MSG_SYNC_FILE = 1;
	private static final int MSG_UPLOAD_FILE = 2;
	private static final int MSG_UPLOAD_FAIL = 3;
	private static final int MSG_UPLOAD_SUCCESS = 4;
	private static final int MSG_UPLOAD_ADDFOLDER = 5;
	private static final int MSG_UPLOAD_REMOVEFOLDER = 6;
	
	ArrayList<UploadThread> mUploadThreads = new ArrayList<UploadThread>();
	ArrayList<File> mBackupArrayList = new ArrayList<File>();
	
	private static final String EXTRA_KEY = "QUERY_BACKUPITEM";
	
	/**
	 * Pending uploads as (src, dst) path pairs; callers lock on this list itself before changing
	 * it, and OnFileChanged inserts at index 0 so the newest change comes first.
	 */
	final ArrayList<Pair<String, String>> mFileWaitUpload;
	/**
	 * Filled by uploadFialDeal and moved back to the end of mFileWaitUpload when
	 * ACTION_BACKUP_RETRY arrives.
	 */
	final ArrayList<Pair<String, String>> mFaildUploadFile;
	
	public static final String EXTRA_KEY_UPLOADFOLDERS = "BACKUPFOLDES";
	
	private String mCurrentAccount;
	
	final ContentResolver mResolver;
	final KssService mContext;
	private SybedorApi mApi;
	
	AutoBackupSettings mBackupConfigLoader;
	
	private Handler mSyncHandler = null;
	
	/**
	 * True means stopped; it starts true so the first _startBackup goes ahead and an early
	 * _stopBackup skips unregistering anything.
	 */
	boolean mStopServiceFlag = true;
	private boolean mIsOverSpace = false;
	
	FileWatcherManager mFileModifyObserver;
	
	public static final String ACTION_BACKUP_NOTIFICATION = KssActions.ACTION_BACKUP_NOTIFICATION;
    
    public static final String KEY_NOTIFICATION_STATE = "backup_state";
    public static final String KEY_RUNNING_TASK = "running_task";
    public static final String KEY_WAIT_TASK_NUM = "wait_task_num";
    public static final String KEY_FAILD_TASK = "faild_task";
    public static final String KEY_FAILD_TASK_NUM = "faild_task_num";
    public static final String KEY_BACKUPFOLDERS = "backupfolders";
    
    /**
     * Notification states, sent as the message code to mNotificationHandler.
     */
    public static final int NOTIFICATION_BACKUP_PREPARE = 0;
    public static final int NOTIFICATION_BACKUP_WAITNET = 1;
    public static final int NOTIFICATION_BACKUP_COMPLETE = 2;
    public static final int NOTIFICATION_BACKUP_RUNNING = 3;
    public static final int NOTIFICATION_BACKUP_STOP = 4;
    public static final int NOTIFICATION_BACKUP_CANCEL = 5;
    public static final int NOTIFICATION_BACKUP_OVERSPACE = 6;
    public static final int NOTIFICATION_BACKUP_FAIL = 7;
    
    public static final String ACTION_BACKUP_RETRY = KssActions.ACTION_BACKUP_RETRY;
    
	Handler mNotificationHandler = new BackupHandler(this);
	
	private BroadcastReceiver mBroadcastReceiver = new MediaStateReceiver(this);
	
	boolean mEnableMobile;
	boolean mEnableRoaming;

	/**
	 * Only stores the context and resolver; mBackupConfigLoader is created in
	 * onCurrentAccountChanged, which must run before any method that reads the settings.
	 */
	public KssBackupService(KssService kss) {
		mContext = kss;
		mResolver = mContext.getContentResolver(); 
		
		mFileWaitUpload = new ArrayList();
		mFaildUploadFile = new ArrayList();
	}
	
	@Override
	public void onCreate() {
		// Media broadcasts carry file: URIs, so without addDataScheme("file") the filter would not
		// match mount, unmount or eject intents.
		IntentFilter sdcardFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdcardFilter.addDataScheme("file");
        
		mContext.registerReceiver(mBroadcastReceiver, sdcardFilter);
	}
	
	@Override
	public void onDestroy() {
		_stopBackup();
		
		mContext.unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
    public void onCurrentAccountChanged(String last, String current) { 
		mCurrentAccount = current;
		// The cached API is dropped only when switching from a non-empty account to a different
		// one; with an empty last account the cached instance is kept.
		if (!TextUtils.isEmpty(last) && !LangUtils.equals(last, current)) {
			mApi = null;
		}
		// Any backup for the previous account is stopped before the new account's settings are
		// loaded, even when the new account will not start one.
		_stopBackup();
		mBackupConfigLoader = new AutoBackupSettings(mCurrentAccount, mContext);
		// The network flags follow the account's saved Wi-Fi-only setting, as setOnlyWifi sets them.
		mEnableMobile = !mBackupConfigLoader.isOnlyWifi();
		mEnableRoaming = true;
		if (!mBackupConfigLoader.isEnabled() || getCurrentApi() == null) {
			return;
		}	

		_startBackup();
	}
	
	@Override
    public void onDeleteAccount(String account) {
		if (LangUtils.equals(mCurrentAccount, account)) { 
			mCurrentAccount = "";
			mApi = null;
			_stopBackup();
		}
    }
	
	@Override 
	public void onClearUserData (String account, boolean preserveFiles) { 

	}
	
	@Override
	public void onDataCleared(String account) {

	}
	
	@Override
	public void onLogined(String account) {
		
	}
	
	@Override
    public void onLogout(String account) {
		if (LangUtils.equals(mCurrentAccount, account)) {
			mApi = null;
			_stopBackup();
		}
    }
	
	@Override
	public void onNetChanged() {
		// The handler is only poked when the account is usable and the current network is allowed;
		// with mEnableMobile false on mobile data nothing is sent.
		if (apiCanWork()) {
        	if (NetworkUtils.isNetworkAvailable(mContext, mEnableMobile, mEnableRoaming)) {
        	    getHandler().sendEmptyMessage(MSG_UPLOAD_SUCCESS);
        	}
        }
	}
	
	@Override
	public void getNeedHandleAction(Set<String> setAction) {
		setAction.add(ACTION_BACKUP_RETRY);
	}
	
	@Override
	public void onReceiveAction(Intent intent) {
        // Retries are ignored while stopped; otherwise every failed record is appended behind the
        // pending ones and the failed list is emptied.
        if (intent.getAction().equals(ACTION_BACKUP_RETRY)) {
        	if (mStopServiceFlag) {
        		return;
        	}
        	Logger.verbose("KssBackupService", "ACTION_BACKUP_RETRY");
        	synchronized (mFileWaitUpload) {
        		mFileWaitUpload.addAll(mFaildUploadFile);
        	}
        	mFaildUploadFile.clear();
        	
        	getHandler().removeMessages(KssBackupService.MSG_UPLOAD_FILE);
        	getHandler().sendEmptyMessageDelayed(KssBackupService.MSG_UPLOAD_FILE, 200);
        }
	}

	/**
	 * Fetched lazily from KssService and cached; it may stay null, so callers test the result.
	 */
	final SybedorApi getCurrentApi () {
		if (mApi == null) {
			mApi = mContext.getApi();
		}
		return mApi;
	}
	
	/**
	 * Checks in order: a non-empty account, an available API, then an unexpired login for that
	 * account.
	 */
	final boolean apiCanWork() {
		if (TextUtils.isEmpty(mCurrentAccount)) {
			return false;
		}
		if (getCurrentApi() == null) {
			return false;
		}
		KssAccountService accountService = (KssAccountService) 
				mContext.getSubService(KssAccountService.class);
    	return !accountService.isAuthExpired(mCurrentAccount);
	}
	
	@Override
	public String getRemoteBackupPath(){
		return BACKUP_ROOT_PATH_SERVER;
	}
	
	/**
	 * A no-op while already running. The PREPARE notice and folder collection happen before the
	 * flag is cleared, and the watcher and receiver are created only after it.
	 */
	final void _startBackup() {
		if (!mStopServiceFlag) {
			return;
		}

		mIsOverSpace = false;
		
		mNotificationHandler.sendEmptyMessage(NOTIFICATION_BACKUP_PREPARE);
		
		initBackup(mBackupConfigLoader.getBackupListByState(false));
		
		mStopServiceFlag = false;
		
		mFileModifyObserver = new FileWatcherManager(this);
		ContentValues values = new ContentValues();
		
		values.put(EXTRA_KEY, EXTRA_KEY);
		Uri uri = KssFileQuery.buildUriWithValues(BACKUP_ROOT_PATH_SERVER, 1, 127, QueryType.FILE, -1,
				null, NotifyMode.FORCE, true, -1, values);
		
		IntentFilter filter = FileProvider.getSyncBroadcastFilter();
		mFileSyncReceiver = new BackupQueryReceiver(this);

		// Ask the provider to refresh the server backup root; the result is delivered to mFileSyncReceiver
		KssProvider.callProvider(
				mResolver, KssProvider.getCallUri(),
				"refresh_path", uri.toString(), null);
		mContext.registerReceiver(mFileSyncReceiver, filter);
		
	}
	
	/**
	 * The receiver and watcher exist only after _startBackup, so they are released only when
	 * running; the lists are always cleared, so a repeated call does no harm.
	 */
	final void _stopBackup() {
		if (!mStopServiceFlag) {
			mNotificationHandler.sendEmptyMessage(NOTIFICATION_BACKUP_STOP);
			
			mContext.unregisterReceiver(mFileSyncReceiver);
			
			mFileModifyObserver.stopAll();
		}
		synchronized (this) {
			mStopServiceFlag = true;
		}
		mBackupArrayList.clear();
		synchronized (mFileWaitUpload) {
			mFileWaitUpload.clear();
		}
	}
	
	/**
	 * Created once under the lock on this and bound to the common thread's looper, so upload
	 * messages are handled there rather than on the binder thread.
	 */
	final Handler getHandler () {
		synchronized (this) {
			if (mSyncHandler == null) {
				mSyncHandler = new BackupMessageHandler(this,
						mContext.getCommonThread().getLooper());
			}
		}
		return mSyncHandler;
	}
	
	/**
	 * Appends, without clearing first, every entry that is an existing directory; _stopBackup is
	 * what empties mBackupArrayList.
	 */
	public void initBackup(ArrayList<BackupInfo> folder) {
		Result result = new Result();
		File file = null;
		// BackupInfo里面记录的路径，转换到File类型
		for (BackupInfo item : folder) {
			file = new File(item.path);
			if (!file.exists() || !file.isDirectory()) {
				result.setError(new FileNotFoundException(item.path));
			} else {
				mBackupArrayList.add(file);
			}
		}
	}
	
	@Override
	public Bundle getAllBackupInfos() {
		ArrayList<BackupInfo> folders = mBackupConfigLoader.getBackupList();
		Bundle results = new Bundle();
		results.putParcelableArrayList(KEY_BACKUPFOLDERS, folders);
		return results;
	}

	@Override
	public void setEnable(boolean enable) {
		// Acts only on a real change, so setEnable(true) while already enabled neither saves nor
		// restarts anything.
		if (mBackupConfigLoader.isEnabled() != enable) {
			mBackupConfigLoader.setEnabled(enable);
			if (enable) {
				_startBackup();
			} else {
				_stopBackup();
			}
		}
	}
	
	@Override
	public boolean isEnable() {
		return mBackupConfigLoader.isEnabled();
	}

	@Override
	public void setOnlyWifi(boolean wifi) {
		// The flags are set before the network check, so the decision uses the new setting; if
		// uploads may not run now, each running upload thread is cancelled under the lock on this.
		mEnableMobile = !wifi;
		mEnableRoaming = true;
		if (mBackupConfigLoader.isOnlyWifi() != wifi) {
			mBackupConfigLoader.setOnlyWifi(wifi);
		}
		if (apiCanWork() && NetworkUtils.isNetworkAvailable(mContext, mEnableMobile, mEnableRoaming)) {
			getHandler().sendEmptyMessage(MSG_UPLOAD_SUCCESS);
		} else {
			synchronized (this) {
				for (int i = 0; i < mUploadThreads.size(); ++i) {
					UploadThread thread = mUploadThreads.get(i);
					thread.cancel();
				}
			}
		}
	}
	
	@Override
	public boolean isOnlyWifi() {
		return mBackupConfigLoader.isOnlyWifi();
	}

	@Override
	public void insertOrUpdate(BackupInfo folder) {
		// The handler message is posted first and handled on the common thread, while the settings
		// update runs right away on the caller's thread.
		if (folder.addFolder) {
		    Message message = this.getHandler().obtainMessage(MSG_UPLOAD_ADDFOLDER);
		    message.obj = folder;
			message.sendToTarget();
		} else {
			Message message = this.getHandler().obtainMessage(MSG_UPLOAD_REMOVEFOLDER);
			message.obj = folder;
			message.sendToTarget();
		}
		
		mBackupConfigLoader.addOrUpdateBackup(folder);
	}
	
	@Override
    public long computeUserDataSize(final String account) {
		return 0;
	}

	@Override
	public long needKeepService () { 
		return 0;
	}
	
	@Override
	public void remove(BackupInfo folder) {
		// Posts the same remove message as insertOrUpdate does for a folder with addFolder false,
		// then deletes the folder from the saved settings.
		final Message message = this.getHandler().obtainMessage(MSG_UPLOAD_REMOVEFOLDER);
		message.obj = folder;
		message.sendToTarget();
		mBackupConfigLoader.removeBackup(folder);
	}
	
	@Override
	public void OnFileChanged(String src, String dst) {
		File file = new File(dst);
		if (!file.exists() || file.isHidden()) {
			return;
		}
		long fileSize = file.length();
		if (file.isFile() && (fileSize > BACKUP_MAXSIZE || fileSize <= 0)){
			return;
		}	
		synchronized (mFileWaitUpload) {
			mFileWaitUpload.add(0, Pair.create(src, dst));
		}
		
		getHandler().removeMessages(KssBackupService.MSG_UPLOAD_FILE);
		getHandler().sendEmptyMessageDelayed(KssBackupService.MSG_UPLOAD_FILE, 200);
	}
	
	/**
	 * Ignored while stopped, for a missing path or a non-directory, and when the exact path string
	 * is already in mBackupArrayList.
	 */
	final void _addBackupFolder(String path) {
		File file = new File(path);
		if (!file.exists() || !file.isDirectory() || mStopServiceFlag) {
			return;
		}
		for (int i = 0; i < mBackupArrayList.size(); ++i) {
			File f = mBackupArrayList.get(i);
			if (f.getPath().equals(path)) {
				// 已经有了
				return;
			}
		}
		
		collectUploadTask(new File(path));
	}
	
	/**
	 * Stops watching first, then removes at most one pending record per file, the first whose dst
	 * matches ignoring case, then cancels at most one matching upload thread per file.
	 */
	final void _removeBackupFolder(String path) {
		mFileModifyObserver.unwatch(path);
		List<File> files = getFiles(new File(path));
		synchronized (mFileWaitUpload) {
			for (File file : files) {
				for (int i = 0; i < mFileWaitUpload.size(); ++i) {
					final Pair<String, String> record = mFileWaitUpload.get(i);
					if (record.second.equalsIgnoreCase(file.getPath())) {
						mFileWaitUpload.remove(i);
						break;
					}
				}
			}
		}

		for (File file : files) {
			synchronized (this) {
				for (int i = 0; i < mUploadThreads.size(); ++i) {
					UploadThread thread = mUploadThreads.get(i);
					if (thread.getPath().equalsIgnoreCase(file.getPath())) {
						thread.cancel();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The server path is the backup root plus the folder's name; the folder is watched and then
	 * handed to a new FileScanThread with the built URI.
	 */
	private void collectUploadTask(File src) {
		String path = BACKUP_ROOT_PATH_SERVER + File.separator + src.getName();
		Uri uri = KssFileQuery.buildUri(
				path, 1, 127, 
				QueryType.FILE, -1, null, NotifyMode.NOT_DO,
				false);
		ArrayList<File> folderarray = new ArrayList<File>();
		folderarray.add(src);
		mFileModifyObserver.watch(src.getPath());
		new FileScanThread(this, uri, folderarray).start();
		
	}
	
	/**
	 * Walks the tree iteratively with a stack and returns regular files only; a non-directory
	 * argument yields an empty list.
	 */
	final List<File> getFiles(final File file) {
		final List<File> files = new ArrayList<File>();
		Stack<File> pending = new Stack();
		if (file.isDirectory()) {
			pending.push(file);
		}
		while (!pending.isEmpty()) {
			File f = pending.pop();
			if (f.getName().equals(".") || f.getName().equals("..")) {
				continue;
			}
			File[] array = f.listFiles();
			// listFiles() returns null for directories that cannot be read
			if (array == null) {
				continue;
			}
			File current = null;
			for (int i = 0; i < array.length; ++i) {
				current = array[i];
				if (current.isDirectory()) {
					pending.push(current);
				} else {
					files.add(current);
				}
			}
		}
		return files;
	}
	
	/**
	 * Every failure is recorded first. SpaceOver disables backup in the settings and stops it,
	 * which clears the pending list but not the failed list; the other listed results post the
	 * next upload and a fail notice with the dst path, and any unlisted result is only recorded.
	 */
	final void uploadFialDeal(Pair<String, String> file, TransferResult dataError) {
		mFaildUploadFile.add(file);
		switch (dataError) {
		case SpaceOver:
			mNotificationHandler.sendEmptyMessage(NOTIFICATION_BACKUP_OVERSPACE);
			mBackupConfigLoader.setEnabled(false);
			_stopBackup();

			break;
		case Cancel:
		case NetTimeout:
		case Error:
		case DataCorrupted:
			Handler h = getHandler();
			h.obtainMessage(MSG_UPLOAD_FILE).sendToTarget();
			mNotificationHandler.obtainMessage(NOTIFICATION_BACKUP_FAIL, file.second).sendToTarget();
			break;
		}
	}
    
    /**
     * Set in _startBackup and unregistered in _stopBackup, only while backup is running.
     */
    private BroadcastReceiver mFileSyncReceiver;
}
