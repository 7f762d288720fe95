/*
 * Base class for the sub-services of a KssService. It answers the listener callbacks defined here
 * with empty bodies or zero. It also gives subclasses the service's content resolver and, when a
 * name is given, a private preferences file with that name. With canHandle true it starts a
 * background HandlerThread and takes its Handler from generateHandler, and onDestroy quits that
 * looper.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;

public abstract class AbsKssSubService implements KssServiceListener{
	
	protected final KssService mService;
	protected final ContentResolver mResolver;
	protected final SharedPreferences mPreferences;
	
	protected HandlerThread mHandlerThread;
	protected Handler mHandler;
	
	protected AbsKssSubService(KssService service, String name, boolean canHandle) {
		mService = service;
		mResolver = service.getContentResolver();
		
		// A null or empty name leaves mPreferences null, so subclasses must check it before use.
		if (!TextUtils.isEmpty(name)) {
			mPreferences = service.getSharedPreferences(name, Context.MODE_PRIVATE);
		} else {
			mPreferences = null;
		}
		
		if (canHandle) {
			mHandlerThread = new HandlerThread(
					"Service-" + this.getClass().getSimpleName());
			mHandlerThread.start();
	
			// This runs inside the base constructor, so an override of generateHandler runs before
			// the subclass's own fields are initialized.
			mHandler = generateHandler(mHandlerThread.getLooper());
		}
	}
	
	@Override
	public long needKeepService() {
		return 0;
	}
	
	@Override
	public long computeUserDataSize(String account) {
		return 0;
	}
	
	@Override
	public void onReceiveAction(Intent intent) {
		
	}
	
	@Override
	public void getNeedHandleAction(Set actions) {
		
	}
	
	@Override
	public void onCreate() {
		
	}
	
	@Override
	public void onDestroy() {
		if (mHandlerThread != null) {
			// Quitting the looper drops its pending messages and lets the thread end. After this,
			// mHandler is null and must not be posted to.
			mHandler = null;
			mHandlerThread.getLooper().quit();
			mHandlerThread = null;
		}
	}
	

	/**
	 * The default throws, so a subclass that passes canHandle true must override this or
	 * construction fails.
	 */
	protected Handler generateHandler(Looper looper){
		throw new UnsupportedOperationException("Not support generate main handle in this sub service");
	}
	
	@Override
	public void onClearUserData(String account, boolean isSdcard) {
		
	}

	@Override
	public void onDataCleared(String account) {
		
	}

	@Override
	public void onLogined(String account) {
		
	}
	
	@Override
	public void onLogout(String account) {
		
	}

	@Override
	public void onDeleteAccount(String account) {
		
	}
	
	@Override
	public void onCurrentAccountChanged(String oldStr, String newStr) {
		
	}
	
	@Override
	public void onNetChanged() {
	
	}
}
