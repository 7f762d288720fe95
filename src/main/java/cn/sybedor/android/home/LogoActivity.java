/*
 * Splash screen that polls every 100 ms through LogoHandler until the account service is
 * available. It then runs an update check once and, after at least 2000 counted ms, moves on to
 * the home screen or the login choice. The count lives in elapsedMillis and the two LogoState
 * fields: onResume starts polling and onPause cancels it, so the count resumes where it stopped.
 * On the app's first run it also asks the launcher for a home shortcut. If 10000 counted ms pass
 * without navigating, the activity just finishes.
 */
package cn.sybedor.android.home;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.update.UpdateCallback;
import cn.sybedor.android.update.UpdateChecker;
import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

public class LogoActivity extends BasicActivity {
	
	private static final String CONFIG_FIRST_RUN = "config_logo_firsttime";
	private static final long WAIT_TIME_MILLS = 2000;
	private static final long EXIT_TIME_MILLS = 10000;
	
	/**
	 * waitState turns READY once the minimum display time has been counted. initState starts as
	 * READY, meaning the update check is still pending, and becomes DONE after the check runs.
	 */
	private LogoState waitState = LogoState.WAITING;
	private LogoState initState = LogoState.READY;
	/**
	 * This grows by 100 per tick instead of reading the clock, so time spent paused is not
	 * counted.
	 */
	private long elapsedMillis = 0;
	private boolean firstRun = false;
	private Handler timerHandler = new LogoHandler(this);
	private UpdateCallback updateListener = new UpdateCheckListener(this);
	
	private void startHomeActivity() {
		// Start HomeActivity
		Intent intent = new Intent(LogoActivity.this, HomeActivity.class);
		intent.setAction("action_force_lock");
		startActivity(intent);
		finish();
	}
	
	private void startLoginSelectActivity() {
		// Start LoginSelectActivity
		startActivity(new Intent(LogoActivity.this, LoginSelectActivity.class));
		finish();
	}
	
	/**
	 * This returns true only while the stored flag is still unset, and it writes false back at
	 * once. onCreate calls it a single time and keeps the answer in firstRun.
	 */
	private boolean isFirstRun() {
		AccountSession session = AccountSession.get(this);
		boolean result = session.getBoolean(CONFIG_FIRST_RUN, true);
		if(result)
			session.edit().putBoolean(CONFIG_FIRST_RUN, false).commit();
		
		return result;
	}
	
	private void checkUpdate() {
		if(UpdateChecker.shouldCheck(this)) {
			try {
				UpdateChecker.startCheck(this, SybedorApplication.getInstance()
						.getAccountService().getCurrentAccount(), updateListener);
			} catch (RemoteException e) {
				// A RemoteException while fetching the current account still lets the check run,
				// with a null account.
				UpdateChecker.startCheck(this, null, updateListener);
			}
		}
	}
	
	private void createShortcut() {
		final Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
	    // 不允许重复创建
	    shortcut.putExtra("duplicate", false);
	    
	    // 设置启动Intent 
	    Intent intentShortcut = new Intent(Intent.ACTION_MAIN);
	    intentShortcut.addCategory(Intent.CATEGORY_LAUNCHER);
	    intentShortcut.setClass(this, this.getClass());
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortcut);

	    // 快捷方式的图标 
	    Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_logo);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
	    this.sendBroadcast(shortcut);
	}
	
	private static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	protected boolean isLockEnabled() {
		return false;
	}
	
	@Override
	public int getInnerLayoutId() {
		return R.layout.activity_logo;
	}
	
	@Override
	public ActionBarIcon getActionBarType() {
		return null;
	}
	
	@Override
	public boolean onActionBarAction(int action) {
		return false;
	}
	
	@Override
	public boolean handleActionBarItem(ActionBarItem item, int action) {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed, Back included, so the splash can't be left by a key press.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstRun = isFirstRun();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pending ticks are dropped so that polling stops while paused; onResume posts a fresh
		// one.
		timerHandler.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		timerHandler.sendEmptyMessage(0);
		
		// firstRun stays true for this whole instance, so each resume checks the launcher again
		// and creates the shortcut only when no entry with this title is found.
		if (firstRun && !isShortcutExists()) {
			createShortcut();
		}
	}

	@Override
	public int getServiceFlags() {
		return 0;
	}
	
	private void exitSplash() {
		finish();
	}

	private void navigateNext() {
		try {
			String accountName = SybedorApplication.getInstance().getAccountService().getCurrentAccount();
			// Any failure while asking the account service falls back to the login choice screen.
			boolean needLogin = !SybedorApplication.getInstance().getAccountService().isLogined(accountName);
			if(needLogin) {
				startLoginSelectActivity();
		
			} else {
				startHomeActivity();
			}
		} catch(Exception e) {
			e.printStackTrace();
			startLoginSelectActivity();
		}

	}


	private void startUpdateCheck() {
		checkUpdate();
	}
	
	public boolean isShortcutExists() {
		final int version = getSdkVersion();
		
		String url=null;
		// launcher favorites provider used before API level 8
		if( version < 8 ) {
			url = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			url = "content://com.android.launcher2.settings/favorites?notify=true";	
		}

		ContentResolver resolver = getContentResolver();
		// This looks up launcher favorites whose title equals the app name; finding at least one
		// row means the shortcut exists. A null cursor counts as not found.
		Cursor cursor = resolver.query(Uri.parse(url), null, "title=?",new String[] { this.getString(R.string.app_name)}, null);

		if (cursor != null && cursor.moveToFirst()) {
		    cursor.close();
			return true;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return false;
	}
	
	/**
	 * LogoHandler calls this for each message 0. Example: ticks 1 to 19 only add to the count. The
	 * update check runs on the first tick that finds the account service, and navigation happens
	 * on the first such tick at or after tick 20 (2000 ms). Without the service, tick 100 (10000
	 * ms) finishes the activity instead of scheduling another tick.
	 */
	final void tick() {
		elapsedMillis += 100;
		if (elapsedMillis >= WAIT_TIME_MILLS && waitState == LogoState.WAITING) {
			waitState = LogoState.READY;
		}
	
		if(SybedorApplication.getInstance().hasAccountService()) {	
			if (initState == LogoState.READY) {
				startUpdateCheck();
				initState = LogoState.DONE;
			}
			if (waitState == LogoState.READY) {
				navigateNext();
				// Returning here skips rescheduling, so no more ticks run after navigating.
				return;
			}
		}
		if (elapsedMillis >= EXIT_TIME_MILLS) { // 超时
			exitSplash();
		} else {
			timerHandler.sendEmptyMessageDelayed(0, 100);
		}
	}

	
	
}
