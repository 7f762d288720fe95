/*
 * Sets up shared services for the app. attachBaseContext records the singleton and works out
 * whether this is the main process. onCreate then, only in the main process, starts KssService,
 * binds the account and thumbnail services and gives CacheDirs its context. The bound
 * IAccountService and IThumbService are read through getAccountService, fetchThumb and
 * getThumbLoader, each of which copes with the binding not having completed yet. On login,
 * accountListener re-initialises logging with the user's key.
 */
package cn.sybedor.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.collect.AnalyticsTracker;
import cn.sybedor.android.kss.IAccountListener;
import cn.sybedor.android.kss.IAccountService;
import cn.sybedor.android.kss.IThumbService;
import cn.sybedor.android.kss.KssActions;
import cn.sybedor.android.kss.KssProvider;
import cn.sybedor.android.kss.KssService;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.cache.ImageCache;

import com.sybedor.log.LogManager;
import com.sybedor.log.Logger;

import java.util.List;

public class SybedorApplication extends Application{
	
	/**
	 * Set in attachBaseContext, so getInstance works from then on; getInstance throws while this
	 * is null.
	 */
	private static SybedorApplication instance;
	
	private AppHelper appHelper;

	/**
	 * Decided in attachBaseContext, before onCreate reads it.
	 */
	private boolean isOtherProcess = false;
	
	ImageCache thumbLoader;
	/**
	 * This class never assigns this field or accountService; both are package-visible and stay
	 * null until set.
	 */
	IThumbService thumbService;
	private ServiceConnection thumbConnection = new ThumbServiceConnection(this);
	
	/**
	 * Never set within this class. getAccountService waits for the service only when this is true.
	 */
	boolean accountBound = false;
	IAccountService accountService;
	private ServiceConnection accountConnection = new ApplicationAccountConnection(this);
	IAccountListener accountListener = new IAccountListener.Stub() {
        
        @Override
        public void onLogout(String cuKey) throws RemoteException {
        }
        
        // Logging starts with an empty key in onCreate. A login re-initialises it and records an
        // analytics event under the new key.
        @Override
        public void onLogined(String cuKey) throws RemoteException {
            AnalyticsTracker.trackEventAsync(SybedorApplication.this, cuKey);
			LogManager.init(SybedorApplication.this, cuKey);
        }
        
        @Override
        public void onDeleteAccount(String cuKey) throws RemoteException {
        }

        @Override
        public void onCurrentAccountChanged(String lastCuKey,
                String newCuKey) throws RemoteException {
        }
    };
	
	public static SybedorApplication getInstance(){
		if(instance == null){
			throw new RuntimeException("Not support calling this, before create app or after terminate app.");
		}
		return instance;
	}
	
	/**
	 * isOtherProcess ends up true only when this process's name differs from the package name. It
	 * stays false if the process is not listed.
	 */
	private void checkMainProcess(){
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	    int pid = android.os.Process.myPid();
	    ActivityManager.RunningAppProcessInfo thisProcess = null;
	    for(ActivityManager.RunningAppProcessInfo process : processes){
	        if(process.pid == pid){
	            thisProcess = process;
	            break;
	        }
	    }
	    
	    if(thisProcess != null){
	        isOtherProcess = !TextUtils.equals(thisProcess.processName, getPackageName());
	        Logger.verbose("KssApp", "Process: " + thisProcess.processName + " started");
	    }
	}
	
	/**
	 * Returns "" both when the thumbnail service is not bound yet and when the remote call fails.
	 * The field is read once into a local, so it cannot turn null between the check and the call.
	 */
	public String fetchThumb(String key) {
		String thumb;
		try {
			IThumbService service = thumbService;
			thumb = service != null ? service.getThumb(key, -1, -1) : "";
		} catch (RemoteException e) {
		    Logger.warn("KssApp", e);
			thumb = "";
		}
		return thumb;
	}
	
	/**
	 * Runs before onCreate, which is why the instance and the process check are set up here.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
		checkMainProcess();
	}
	
	/**
	 * Returns null until the thumbnail service is bound. After that, the first call creates the
	 * ImageCache and later calls reuse it.
	 */
	public ImageCache getThumbLoader() {
		if (thumbLoader == null) {
		    if (thumbService != null) {
		        thumbLoader = new ImageCache(getApplicationContext(), thumbService);
		    }
		}
		return thumbLoader;
	}
	
	/**
	 * Off the main thread, blocks the caller, polling every 50 ms, until accountService is set.
	 * wait releases this monitor meanwhile, so other synchronized calls can run. On the main
	 * thread, which delivers the connection, it throws instead of waiting.
	 */
	public synchronized IAccountService getAccountService(){
	    if (accountService != null) {
	        return accountService;
	    } else if (accountBound) {
	        // 如果绑定的话，则应等一会儿后service总该好了。
	        bindService(new Intent(KssActions.ACTION_SERV_ACCOUNT), accountConnection,
	                Context.BIND_AUTO_CREATE);
	        // The bind request above runs before this main-thread check, so the bind is still
	        // requested when this throws.
	        if (Looper.myLooper() == Looper.getMainLooper()) {
	            throw new IllegalStateException("account service is null");
	        }
	        while (accountService == null) {
	            try {
	                wait(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before giving up, so the caller can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("account service is null");
                }
	        }
	        return accountService;
	    } else {
	        // The service is neither bound nor connected, so this fails at once instead of
	        // waiting.
	        throw new IllegalStateException("account service is null");
	    }
	}
	
	public synchronized boolean hasAccountService(){
	    return accountService != null;
	}
	
	public AppHelper getAppHelper(){
		return appHelper;
	}
	
	@Override
	public void onCreate() {
	    Logger.verbose("KssApp", "Application Created.");
        super.onCreate(); 
        
        // The provider authority is set in every process, before anything else here runs.
        KssProvider.initAuthority(this, KssProvider.class);
        // Uses an empty key until a login supplies one through accountListener.
        LogManager.init(this, "");
        // Services, bindings and the CacheDirs context are set up only when isOtherProcess is
        // false. Elsewhere CacheDirs has no context.
        if (!isOtherProcess) {
            startService(new Intent(KssService.ACTION_MAIN));
            bindService(new Intent(KssActions.ACTION_SERV_ACCOUNT), accountConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(KssActions.ACTION_SERV_THUMB), thumbConnection,
                    Context.BIND_AUTO_CREATE);
            CacheDirs.setContext(this);
        }
        appHelper = new AppHelper (this);
        // Installed in every process, including those where isOtherProcess is true.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
	 
	@Override
	public void onTerminate() {
		// Unbinds both connections and stops KssService, undoing what onCreate set up in the main
		// process.
		unbindService(thumbConnection);
		unbindService(accountConnection);
		stopService(new Intent(KssService.ACTION_MAIN));
		super.onTerminate();
	}
	
}
