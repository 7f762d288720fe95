/*
 * Keeps one push-sync thread running for the current account while the stored push type and the
 * network allow it. It works both as a KssService sub-service and as a binder for IPushService
 * clients. onCreate loads the current account from KssAccountService and the push type from
 * private preferences. After that, startPush is the single entry point that either starts a thread
 * or, when canStartPush fails, stops it. Network changes, the wifi-only setting and account
 * changes all lead to startPush, while logout or deletion of the current account stops the thread.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sybedor.android.utils.NetworkUtils;

import com.sybedor.log.Logger;

import java.util.Set;

public class KssPushService extends IPushService.Stub implements
		KssServiceListener {
	private static final String LOG_TAG = "PushService";

	/**
	 * Accept all change. Include wifi and no-wifi
	 */
	public static final int PUSH_TYPE_ALL = 2;

	/**
	 * Only accept change on wifi network
	 */
	public static final int PUSH_TYPE_WIFI = 1;

	/**
	 * off
	 */
	public static final int PUSH_TYPE_OFF = 0;

	public static final String PUSH_TYPE = "push_type";

	public static final String ACTION_PUSH = "cn.sybedor.android.push";
	public static final String ACCOUNT = "account";
	public static final String CURSOR = "cursor";
	public static final String CURSOR_TYPE = "cursor_type";

	public static final String IS_INIT = "is_init";
	public static final String IS_SELF = "is_self";

	public static final int FILE = 1;
	public static final int SHARE = 0;

	private static final String FILE_CURSOR = "file_cursor";
	private static final String SHARE_CURSOR = "share_cursor";

	/**
	 * Cached copy of the PUSH_TYPE preference, read in onCreate and updated by setOnlyUseWifi;
	 * canStartPush reads only this copy.
	 */
	private int mPushType;
	/**
	 * Client for mAccount, fetched again on each thread start in startPush; it is null when there
	 * is no account or getApi returns none, and then no thread is started.
	 */
	com.sybedor.client.SybedorApi mApi;

	String mAccount;
	private PushSyncThread mPushThread;
	SharedPreferences mPreferences;
	KssService mContext;

	public KssPushService(KssService context) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences(LOG_TAG,
				Context.MODE_PRIVATE);
	}

	@Override
	public long needKeepService() {
		// Returns -1 only while the thread is alive and reports itself stopped; any other state
		// gives 0. KssService treats -1 from a sub-service as a reason to keep running and 0 as no
		// objection to stopping.
		if (mPushThread != null && mPushThread.isAlive()
				&& mPushThread.isStopped()) {
			return -1;
		}
		return 0;
	}

	@Override
	public void onCreate() {
		KssAccountService accountService = (KssAccountService) mContext
				.getSubService(KssAccountService.class);
		mAccount = accountService.getCurrentAccount();
		mPushType = mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL);
	}

	@Override
	public void onDestroy() {
		// Unlike stopPush, this does not check isAlive, so it only asks whether the thread has
		// reported stopped before telling it to quit.
		if (mPushThread != null && !mPushThread.isStopped()) {
			mPushThread.quit();
			mPushThread = null;
		}
	}

	@Override
	public void getNeedHandleAction(Set set) {
	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) {
		// The account is set before the restart so startPush fetches the client for the new
		// account, and stopping first discards a thread tied to the old one. Exceptions are logged
		// and swallowed.
		this.mAccount = newAccount;
		try {
			stopPush();
			startPush();
		} catch (Exception e) {
			Logger.error(LOG_TAG, "onLogined", e);
		}
	}

	public void stopPush() {
		if (mPushThread != null && mPushThread.isAlive()
				&& !mPushThread.isStopped()) {
			mPushThread.quit();
			mPushThread = null;
		}
	}

	public void startPush() {
		// When the push type or network forbids push, any running thread is stopped instead. A new
		// thread is made only when none exists, the last one died or it reported stopped, so
		// repeated calls on network changes don't start a second thread.
		if (!canStartPush(mContext)) {
			stopPush();
		} else if (mPushThread == null || !mPushThread.isAlive()
				|| mPushThread.isStopped()) {
			if (!TextUtils.isEmpty(mAccount)) {
				KssAccountService accountService = (KssAccountService) mContext
						.getSubService(KssAccountService.class);
				mApi = accountService.getApi(mAccount);
			} else {
				mApi = null;
			}
			if (mApi != null) {
				mPushThread = new PushSyncThread(this);
				mPushThread.start();
			}
		}
	}

	@Override
	public void onLogined(String account) {
	}

	@Override
	public void onLogout(String account) {
		// Only the current account's logout clears mAccount, so a later startPush sees an empty
		// account and starts nothing.
		if (account != null && account.equals(mAccount)) {
			mAccount = null;
			stopPush();
		}
	}

	public synchronized boolean canStartPush(Context context) {
		// PUSH_TYPE_OFF gives false without asking about the network; otherwise the second
		// argument to isNetworkAvailable is true only for PUSH_TYPE_ALL.
		boolean isNetWorkAvailiable = mPushType != PUSH_TYPE_OFF;
		if (isNetWorkAvailiable) {
			isNetWorkAvailiable = NetworkUtils.isNetworkAvailable(context,
					mPushType == PUSH_TYPE_ALL, true);
		}
		return isNetWorkAvailiable;
	}

	@Override
	public void onNetChanged() {
		startPush();
	}

	@Override
	public void onDataCleared(String account) {
	}

	@Override
	public boolean isOnlyUseWifi() {
		// True for any stored type other than PUSH_TYPE_ALL, so PUSH_TYPE_OFF also reads as
		// wifi-only; with nothing stored, the default ALL gives false.
		return mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL) != PUSH_TYPE_ALL;
	}

	@Override
	public void setOnlyUseWifi(boolean only) {
		// Only WIFI or ALL is ever written here, never OFF. The preference is committed before the
		// field changes, and startPush then starts or stops the thread under the new type.
		int pushType = only ? PUSH_TYPE_WIFI : PUSH_TYPE_ALL;

		mPreferences.edit().putInt(PUSH_TYPE, pushType).commit();
		mPushType = pushType;
		startPush();
	}

	@Override
	public void onDeleteAccount(String account) {
		// Only the current account stops the thread here; mAccount is left as it is.
		if (account != null && account.equals(mAccount)) {
			stopPush();
		}
	}

	@Override
	public long computeUserDataSize(String account) {
		return 0;
	}

	@Override
	public void onClearUserData(String account, boolean all) {
	}
}
