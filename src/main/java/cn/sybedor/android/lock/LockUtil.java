/*
 * Keeps the lock code's MD5 in the current account's AccountSession preferences and decides when
 * to show LockActivity in VERIFY mode. A stored hash is what makes the lock count as enabled. With
 * no current account, or a failure while looking it up, there is no session, so reads give null
 * and saves do nothing.
 */
package cn.sybedor.android.lock;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.utils.AccountSession;
import com.sybedor.log.Logger;

public class LockUtil {
	
	private static final String LOCK_PASSWORD_NAME = "config_lock_lockmd5";
	public static final int CONFIRM = 0; // first setup password
	public static final int VERIFY = 1;	 // verify the password when entering the app the next time
	public static final int CHANGE_PASSWORD = 2; // from setting change password
	public static final int CLOSE_PASSWORD = 3;  // from setting close password
	
	public static final String MODE_NAME = "mode";
	/**
	 * Package-visible and set back to true by every lockIfNeeded call, so a lock is forced only
	 * when the keyguard is up or other code has set it false since the last call.
	 */
	static boolean skipLock = true;
	
	public static void lockIfNeeded(Context cxt) {
		// Drops any delayed message queued by scheduleLock before deciding.
		lockHandler.removeMessages(1);
		KeyguardManager km = (KeyguardManager)cxt.getSystemService(
				Context.KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode() || !skipLock) {
			startLockScreen(cxt);
		}
		skipLock = true;
	}
	
	public static void scheduleLock(Context cxt) {
		// Queues message 1 on lockHandler 5000 ms from now; lockIfNeeded cancels it if called
		// first.
		lockHandler.sendEmptyMessageDelayed(1, 5000L);
	}
	
	private static Handler lockHandler = new LockTimeoutHandler();
	
	public static String getLockMd5(Context cxt) {
		AccountSession session = getLockPreference(cxt);
		String str = null;
		if(session != null)
			str = session.getString(LOCK_PASSWORD_NAME, null);
		return str;
	}
	
	public static void saveLockMd5(Context cxt, String md5) {
		AccountSession session = getLockPreference(cxt);
		if(session != null) {
			SharedPreferences.Editor editor = session.edit();
			// A null hash removes the key, which isLockEnabled then reads as disabled.
			if (md5 == null) {
				editor.remove(LOCK_PASSWORD_NAME).commit();
			} else {
				editor.putString(LOCK_PASSWORD_NAME, md5).commit();
			}
		}
	}
	
	public static boolean isLockEnabled(Context cxt) {
		String str = getLockMd5(cxt);
		if(str == null) {
			return false;
		}
		return true;
	}
	
	private static AccountSession getLockPreference(Context cxt) {
		try {
			String account = SybedorApplication.getInstance().getAccountService().getCurrentAccount();
			if (!TextUtils.isEmpty(account)) {
				return AccountSession.forAccount(cxt, account);
			} 
		} catch (Exception e) {
			Logger.error("LockUtil", "getCurrentPreference", e);
		}
		return null;
	}
	
	public static void startLockScreen(Context cxt) {
		
		if (LockUtil.isLockEnabled(cxt)) {
			Intent intent = new Intent(cxt, LockActivity.class);
			intent.putExtra(LockUtil.MODE_NAME, LockUtil.VERIFY);
			cxt.startActivity(intent);
		}
	}
}
