/*
 * Runs as the Android service that hosts a fixed set of sub-services, each created once in
 * onCreate and kept in a map keyed by class name. Start intents are routed by action to the one
 * listener that registered that action. Bind intents are mapped from action to a sub-service that
 * is itself a binder. Account, network and data events are passed on to every sub-service.
 * Stopping works by polling: scheduleStop posts a delayed check, and doTryStop asks
 * needKeepService whether a bound client or sub-service still needs the service, then stops, waits
 * longer or does nothing.
 */
package cn.sybedor.android.kss;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.sybedor.client.SybedorApi;
import com.sybedor.log.LogManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.LangUtils;

@SuppressWarnings("rawtypes")
public class KssService extends Service implements KssServiceListener {
	public static final String ACTION_MAIN = KssActions.ACTION_MAIN_SERVICE;

	public static final String ACTION_SYNC = KssActions.ACTION_DB_SYNC;

	public static final String ACTION_THUMB_LOADED = KssActions.ACTION_THUMB_LOADED;

	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_KEY = "key";
	public static final String EXTRA_DEST = "dest";
	public static final String EXTRA_PATH = "path";

	public static final String EXTRA_ACCOUNT = "account";
	public static final String EXTRA_TRY_STOP = "try_stop";
	public static final String EXTRA_NET_CHANGED = "net_changed";
	public static final String EXTRA_DATACLEARED = "data_cleared";

	public static final String EXTRA_EXTRA = "extra";
	public static final String EXTRA_WIDTH = "width";
	public static final String EXTRA_HEIGHT = "height";

	/**
	 * Most recently created instance; on destroy it is cleared only if no newer instance has
	 * replaced it.
	 */
	private static KssService sLatestInstance = null;

	/**
	 * Created with no looper argument, so it posts to the thread that constructs the service,
	 * which for an Android service is the main thread; stop checks run there.
	 */
	private Handler mHandler = new Handler();
	private HandlerThread mCommonThread = null;
	private SybedorApi mApi;

	/**
	 * Sub-services by class name.
	 */
	private HashMap mSubServices;
	/**
	 * Start action mapped to the single listener that handles it; registering the same action
	 * twice makes service creation fail.
	 */
	private HashMap mActionMap;
	/**
	 * Bind action mapped to the sub-service class name; KssFileInfoService has no entry here, so
	 * it is never returned from onBind.
	 */
	private HashMap mSubServiceKeys;
	/**
	 * Actions with a live binding, added in onBind and removed in onUnbind; while it is not empty,
	 * needKeepService refuses to stop.
	 */
	private HashSet mBindedServices;

	@Override
	public void onCreate() {
		setLatestInstance(this);

		mSubServices = new HashMap();
		mActionMap = new HashMap();
		mSubServiceKeys = new HashMap();
		mBindedServices = new HashSet();
		// Sub-services are built and started here, before super.onCreate runs.
		initSubServices();
		super.onCreate();
	}

	private void initSubServices() {
		// Every sub-service is constructed before any of their onCreate calls, so an onCreate may
		// look up another sub-service with getSubService, though that one's onCreate may not have
		// run yet.
		mSubServices.put(KssAccountService.class.getName(),
				new KssAccountService(this));
		mSubServices.put(KssFileInfoService.class.getName(),
				new KssFileInfoService(this));
		mSubServices.put(KssActionService.class.getName(),
				new KssActionService(this));
		mSubServices.put(KssThumbService.class.getName(),
				new KssThumbService(this));
		mSubServices.put(KssTransService.class.getName(),
				new KssTransService(this));
		mSubServices.put(KssPushService.class.getName(),
				new KssPushService(this));
		mSubServices.put(KssBackupService.class.getName(),
				new KssBackupService(this));

		mSubServiceKeys.put(KssActions.ACTION_SERV_ACCOUNT,
				KssAccountService.class.getName());
		mSubServiceKeys.put(KssActions.ACTION_SERV_THUMB,
				KssThumbService.class.getName());
		mSubServiceKeys.put(KssActions.ACTION_SERV_ACTION,
				KssActionService.class.getName());
		mSubServiceKeys.put(KssActions.ACTION_SERV_TRANS,
				KssTransService.class.getName());
		mSubServiceKeys.put(KssActions.ACTION_SERV_PUSH,
				KssPushService.class.getName());
		mSubServiceKeys.put(KssActions.ACTION_SERV_BACKUP,
				KssBackupService.class.getName());

		// The service's own actions are registered first, so a sub-service that also claims
		// ACTION_MAIN trips the duplicate check below.
		HashSet actionSet = new HashSet();
		getNeedHandleAction(actionSet);
		Iterator iter = actionSet.iterator();
		while (iter.hasNext()) {
			String action = (String) iter.next();
			mActionMap.put(action, this);
		}

		Collection services = mSubServices.values();
		// Iteration follows HashMap order, not insertion order, so sub-service onCreate calls do
		// not follow the order of the puts above.
		for (Object item : services) {
			KssServiceListener service = (KssServiceListener) item;
			actionSet.clear();
			service.getNeedHandleAction(actionSet);
			iter = actionSet.iterator();
			while (iter.hasNext()) {
				String action = (String) iter.next();
				// The set is cleared before each sub-service fills it, so only that sub-service's
				// actions are checked against those already registered.
				if (mActionMap.containsKey(action)) {
					throw new IllegalArgumentException(
							"Action "
									+ action
									+ " has been registed by other Service");
				}
				mActionMap.put(action, service);
			}
			service.onCreate();
		}
	}

	private static synchronized void setLatestInstance(KssService latest) {
		sLatestInstance = latest;
	}

	private static synchronized void releaseLatestInstance(KssService release) {
		// The identity check keeps an older instance's late destroy from clearing a newer one.
		if (sLatestInstance == release) {
			sLatestInstance = null;
		}
	}

	private void tryStop(long delay) {
		// Each call posts its own task; stop checks already pending are not removed.
		ServiceStopTask task = new ServiceStopTask(this);
		mHandler.postDelayed(task, delay);
	}

	@Override
	public void onDestroy() {
		Collection services = mSubServices.values();
		for (Object item : services) {
			KssServiceListener service = (KssServiceListener) item;
			service.onDestroy();
		}
		// getLooper returns null once the thread is no longer alive. Nulling the field makes
		// getCommonThread start a new thread if it is called again.
		if (mCommonThread != null) {
			Looper looper = mCommonThread.getLooper();
			if (looper != null) {
				looper.quit();
			}
			mCommonThread = null;
		}
		releaseLatestInstance(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		String action = intent.getAction();
		// An unknown action gives a null name and so a null service. Only a sub-service that is an
		// IBinder, such as KssPushService, is returned and recorded as bound.
		String binderName = (String) mSubServiceKeys.get(action);

		KssServiceListener service = (KssServiceListener) mSubServices
				.get(binderName);
		IBinder result = null;
		if (service instanceof IBinder) {
			mBindedServices.add(action);
			result = (IBinder) service;
		}
		return result;
	}

	/**
	 * Any exception during the lookup, such as from a null class, yields null.
	 */
	KssServiceListener getSubService(Class serviceClass) {
		try {
			return (KssServiceListener) mSubServices
					.get(serviceClass.getName());
		} catch (Exception e) {
		}
		return null;
	}

	SybedorApi getApi() {
		// Cached until a login, logout, account change or account deletion clears it; if no client
		// is found, the field stays null and the next call tries again.
		if (mApi == null) {
			KssAccountService service = (KssAccountService) getSubService(KssAccountService.class);
			if (service != null) {
				String account = service.getCurrentAccount();
				mApi = service.getApi(account);
			}
		}
		return mApi;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (intent != null) {
			mBindedServices.remove(intent.getAction());
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent, as when the system restarts the service, only schedules a stop check.
		if (intent == null) {
			scheduleStop();
		} else {
			KssServiceListener listener = null;
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				listener = (KssServiceListener) mActionMap.get(action);
			}
			// Unregistered or empty actions fall back to this service, whose onReceiveAction
			// ignores anything but ACTION_MAIN.
			if (listener == null) {
				listener = this;
			}
			listener.onReceiveAction(intent);
		}
		super.onStart(intent, startId);
	}

	final void doTryStop() {
		// -1 keeps the service running and schedules nothing more, and 0 stops it now. A positive
		// wait is retried 2000 ms later than asked; for example, 3000 reschedules the check in
		// 5000 ms.
		long wait = needKeepService();
		if (wait >= 0) {
			if (wait == 0) {
				stopSelf();
			} else {
				wait += 2000;
				tryStop(wait);
			}
		}
	}

	@Override
	public void getNeedHandleAction(Set set) {
		set.add(ACTION_MAIN);
	}

	@Override
	public void onReceiveAction(Intent intent) {
		if (LangUtils.equals(intent.getAction(), ACTION_MAIN)) {
			// The three flags are checked in this order and any of them may be set, so one intent
			// can clear data, report a network change and ask for a stop.
			boolean cleardata = intent.getBooleanExtra(EXTRA_DATACLEARED, false);
			if (cleardata) {
				onDataCleared(null);
			}
			boolean netchanged = intent.getBooleanExtra(EXTRA_NET_CHANGED,
					false);
			if (netchanged) {
				onNetChanged();
			}
			boolean scheduleStop = intent.getBooleanExtra(EXTRA_TRY_STOP, false);
			if (scheduleStop) {
				scheduleStop();
			}
		}
	}

	void scheduleStop() {
		tryStop(2000);
	}

	@Override
	public long needKeepService() {
		if (!mBindedServices.isEmpty()) {
			// 有Client绑定的Service不要关闭
			return -1;
		}
		// -2 means no answer yet. A -1 from any sub-service ends the loop; otherwise the largest
		// wait wins, so 0 and 1500 give 1500. If every answer is below -1, the -2 stays and is
		// turned into 0.
		long wait = -2;
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			long keep = service.needKeepService();
			if (keep == -1) {
				wait = -1;
				break;
			}
			wait = Math.max(wait, keep);
		}
		if (wait == -2) {
			wait = 0;
		}
		return wait;
	}

	@Override
	public void onLogined(String account) {
		mApi = null;
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onLogined(account);
		}
		// Logging is set up for the account only after every sub-service has handled the login.
		LogManager.init(this, account);
	}

	@Override
	public void onLogout(String account) {
		mApi = null;
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onLogout(account);
		}
	}

	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) {
		mApi = null;
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onCurrentAccountChanged(oldAccount, newAccount);
		}
	}

	@Override
	public void onNetChanged() {
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onNetChanged();
		}
	}

	@Override
	public void onDataCleared(String account) {
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onDataCleared(account);
		}
	}

	@Override
	public void onDeleteAccount(String account) {
		mApi = null;
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onDeleteAccount(account);
		}
	}

	@Override
	public long computeUserDataSize(String account) {
		// Sum of each sub-service's own figure for the account.
		long size = 0;
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			size += service.computeUserDataSize(account);
		}
		return size;
	}

	@Override
	public void onClearUserData(String account, boolean all) {
		for (Object item : mSubServices.values()) {
			KssServiceListener service = (KssServiceListener) item;
			service.onClearUserData(account, all);
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one thread; a thread that died or had its
	 * looper quit is replaced by a new one.
	 */
	synchronized HandlerThread getCommonThread() {
		if (mCommonThread == null || !mCommonThread.isAlive()) {
			mCommonThread = new HandlerThread("Common BG Thread");
			mCommonThread.start();
		}
		return mCommonThread;
	}
}
