/*
 * Keeps the sign-in state of several accounts. Each login path (password, QQ, Weibo, OAuth request
 * token, stored user token) builds an AppSession and gets credentials through SybedorApi. It
 * writes them to the account's KssUser row through the content resolver, then caches the
 * SybedorApi in mApis under the lower-cased account. mApis, the expired-account map and the
 * current-account preference are shared by all these paths; the mutating binder methods and getApi
 * lock on the instance. onCreate must run init before lookups, because init rebuilds mApis from
 * stored sessions. Each change is reported to the KssService context, and the matching on* methods
 * here broadcast it to IAccountListener clients.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.util.LangUtils;

import com.sybedor.client.ApiClient;
import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.Credentials;
import com.sybedor.client.session.AccessType;
import com.sybedor.client.session.AppSession;
import com.sybedor.client.session.ClientSession;

/**
 * Binder-side account service: keeps one SybedorApi per logged-in account in mApis and announces
 * login, logout, deletion and current-account changes to registered IAccountListener clients.
 */
public class KssAccountService extends IAccountService.Stub
		implements KssServiceListener {

	/**
	 * What mHandler is asked to do. MSG_AUTH_EXPIRED carries the account as the message object;
	 * MSG_UPDATA_USERINFO carries the ICallback as the object and the account in the data Bundle
	 * under DATA_KEY_ACCOUNT.
	 */
	private static final int MSG_AUTH_EXPIRED = 1;
	private static final int MSG_AUTH_EXPIRED_NOTIFY = 2;
	private static final int MSG_UPDATA_USERINFO = 3;

	private static final String DATA_KEY_ACCOUNT = "account";

	
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	private static final String PREF_NAME = "kss_account_serv";
	private static final String PREF_KEY_CURRENT_ACCOUNT = "current_account";
	
	public static final String EXTRA_ACCOUNT_LIST = "extra_account_list";
	
	/**
	 * Used to query and update KssUser rows.
	 */
	final ContentResolver mResolver; 
	/**
	 * Holds the IAuthExpiredListener clients added by registAuthExpiredListener.
	 */
	final RemoteCallbackList mExpiredListeners;
	private final RemoteCallbackList mAccountListeners;
	
	/**
	 * Keys are lower-cased accounts; presence alone means expired, and the value is false when
	 * first marked. It is locked on the map itself, and each successful login path removes the
	 * account again.
	 */
	final HashMap mExpiredAccounts;
    private final KssService mContext;
    /**
     * Maps a lower-cased account to its SybedorApi; presence is what isLogined reports as logged
     * in.
     */
    private final HashMap mApis;
    /**
     * Stores the current account under PREF_KEY_CURRENT_ACCOUNT.
     */
    private final SharedPreferences mPreferences;

	/**
	 * Auth-expiry and user-info work is posted here, so binder calls return without waiting for
	 * it. It runs on the common background thread, since the token refresh goes to the network.
	 */
	private final Handler mHandler;
	
	/**
	 * Only sets up state; no rows are read until onCreate calls init. The handler runs on the
	 * common thread's looper.
	 */
	KssAccountService(KssService service) {
		mContext = service;
		mResolver = mContext.getContentResolver();
		mPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mApis = new HashMap();
    	mExpiredAccounts = new HashMap();
    	mExpiredListeners = new RemoteCallbackList();
    	mAccountListeners = new RemoteCallbackList();
    	mHandler = new AccountExpiredHandler(this, mContext.getCommonThread().getLooper());
	}
	
	/**
	 * Builds a session with the service's own consumer key pair, SYBEDOR access type and no user
	 * token; the password, QQ, Weibo and registration paths start from it.
	 */
	static ClientSession createSession() {
		return new AppSession(CONSUMER_KEY, CONSUMER_SECRET, AccessType.SYBEDOR);
	}
	
	/**
	 * If the account has no cached api, error code 29 goes to the callback (or nowhere when it is
	 * null) and nothing is fetched. getApi matches keys exactly, so the account must already be
	 * lower-case. A RemoteException from a dead client is dropped. Otherwise the fetch is handed
	 * to ApiClient with an AccountInfoCallback that carries the account and callback.
	 */
	final void doUpdateUserInfo(String account, ICallback callback) {
		
		SybedorApi client = getApi(account);
		if (client == null) {
			if (callback != null) {
				Result res = new Result();
				res.setError(new SybedorException(29,
						"Account not login"));
				try {
					callback.done(res);
				} catch (RemoteException e) {
				}
			}
			return;
		}
		
		ApiClient api = new ApiClient(client);
        api.getAccountInfo(new AccountInfoCallback(this, account, callback));
	}

	/**
	 * Rebuilds mApis from every stored KssUser row and reports each signed-in account. The cursor
	 * is closed in finally even when a row fails to load.
	 */
	private void init() {
		Cursor cursor = null;
		try {
			cursor = mResolver.query(KssUser.getContentUri(),
					null, null, null, null);
			String current = mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
			
			// On an empty cursor this leaves isAfterLast true, so the loop body never runs.
			cursor.moveToFirst();
			
			KssUser user;
			String account;
			ClientSession session;
			
			while(!cursor.isAfterLast()) {
				user = new KssUser(cursor);
				account = user.getAccount();
				
				// Create api only for accounts that are logged in.
				session = user.getSession();
				if (session != null) {
					mApis.put(account, new SybedorApi(session));
					
					mContext.onLogined(account);
					
					// If the account is the current, active it.
					if (TextUtils.equals(current, account)) {
						// The old value is null because nothing was current before startup.
						mContext.onCurrentAccountChanged(null, account);
					}
				}
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * The commit is synchronous, so getCurrentAccount sees the new value at once. Example: current
	 * "a@x", setCurrentAccount("A@X") stores "a@x", old equals new, and onCurrentAccountChanged
	 * sends nothing. delete passes "" to clear it.
	 */
	private void setCurrentAccount(String account) {
		if (account != null) {
			account = account.toLowerCase();
		}
		String oldCur = mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
		mPreferences.edit().putString(PREF_KEY_CURRENT_ACCOUNT, account).commit();
		mContext.onCurrentAccountChanged(oldCur, account);
	}
	
	/**
	 * The entry is added only if absent, so an existing value is not reset, but a message is
	 * posted on every call, repeats included.
	 */
	void markAuthExpired(String account) {
		account = account.toLowerCase();
		synchronized (mExpiredAccounts) {
			if (!mExpiredAccounts.containsKey(account)) {
				mExpiredAccounts.put(account, false);
			}
		}
		mHandler.obtainMessage(MSG_AUTH_EXPIRED, account).sendToTarget();
	}
	
	/**
	 * Checks presence only; the stored value is ignored.
	 */
	boolean isAuthExpired(String account) {
		synchronized (mExpiredAccounts) {
			return mExpiredAccounts.containsKey(account.toLowerCase());
		}
	}
	
	/**
	 * Locks the same monitor as the synchronized mutators, so it never sees a half-finished login
	 * or delete.
	 */
	synchronized SybedorApi getApi(String account) {
        return (SybedorApi)mApis.get(account);
    }
	
	@Override
	public void cleanUserData(String account, boolean deleteUserdata) {
		mContext.onClearUserData(account, deleteUserdata);
	}

	@Override
	public long computeUserDataSize(String account) {
		// Always 0; getUserDataSize asks the service context instead.
		return 0;
	}

	/**
	 * The api is dropped first, so getApi returns null from here on. Then the row is deleted and,
	 * if the account was current, the current account is cleared. The callback, when given,
	 * receives null rather than a Result.
	 */
	@Override
	public synchronized void delete(String account, ICallback callback)
			throws RemoteException {
		
		account = account.toLowerCase();
		
		mApis.remove(account);
		
		KssUser user = KssUser.findByAccount(mResolver, account);
		user.delete(mResolver);
		
		// getCurrentAccount returns the stored lower-cased form, so it compares with the
		// lower-cased argument.
		if (LangUtils.equals(account, getCurrentAccount())) {
			setCurrentAccount("");
		}
		
		mContext.onDeleteAccount(account);
		if (callback != null) {
			callback.done(null);
		}
	}

	/**
	 * When there are no users the Bundle has no EXTRA_ACCOUNT_LIST key at all, not an empty list,
	 * so callers must handle the missing key.
	 */
	@Override
	public Bundle getAccountList() throws RemoteException {
		Bundle bundle = new Bundle();
		
		List lst = KssUser.loadAll(mResolver);
		if (lst.size() > 0) {
			ArrayList<String> accounts = new ArrayList<String>();
			Iterator iter = lst.iterator();
			while(iter.hasNext()) {
				KssUser user = (KssUser)iter.next();
				accounts.add(user.getAccount());
			}
			bundle.putStringArrayList(EXTRA_ACCOUNT_LIST, accounts);
		}
		return bundle;
	}

	@Override
	public String getCurrentAccount() {
		return mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
	}

	@Override
	public void getNeedHandleAction(Set actions) {
		// Nothing to do
	}

	@Override
	public long getUserDataSize(String account) throws RemoteException {
		return mContext.computeUserDataSize(account);
	}

	@Override
	public UserInfo getUserInfo(String account) throws RemoteException {
		return KssUser.findByAccount(mResolver, account).getInfo();
	}

	/**
	 * The user token is already known, so no network call is made. The access type is saved with
	 * the token, so an APP_FOLDER choice survives a restart via init. The row is committed before
	 * the api is cached.
	 */
	@Override
	public synchronized void initAccount(String account, String consumerKey,
			String consumerScret, String userToken, String userSecret,
			boolean useAppFolder, boolean cur) throws RemoteException {
		account = account.toLowerCase();
		
		AccessType type = useAppFolder ? AccessType.APP_FOLDER : AccessType.SYBEDOR;
		ClientSession session = new AppSession(consumerKey, consumerScret, type);
		session.setUserToken(userToken, userSecret);
		
		SybedorApi client = new SybedorApi(session);
		
		KssUser user = KssUser.findByAccount(mResolver, account);
		user.setToken(type, consumerKey, consumerScret, userToken, userSecret);
		user.commitChange(mResolver);
		
		mApis.put(account, client);
		// A fresh token ends any expired state for the account.
		mExpiredAccounts.remove(account);
		if (cur) setCurrentAccount(account);
		
		mContext.onLogined(account);
	}
	
	/**
	 * fetchAccessToken goes to the network while the instance lock is held. Any Throwable is
	 * stored in the Result, and the callback is called in every case, so it must not be null. The
	 * access credentials returned by the exchange, not the request token, are saved on the row.
	 */
	@Override
	public synchronized void initOathAccount(String account,
			String consumerKey, String consumerScret, String accessToken,
			String accessSecret, boolean useAppFolder, boolean cur,
			ICallback callback) throws RemoteException {
	
		account = account.toLowerCase();

		AccessType type = useAppFolder ? AccessType.APP_FOLDER : AccessType.SYBEDOR;
		ClientSession session = new AppSession(consumerKey, consumerScret, type);
		session.setRequestToken(accessToken, accessSecret);
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.fetchAccessToken();
			Credentials token = client.getSession().credentials;
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.setToken(type, consumerKey, consumerScret,
					token.key, token.secret);
			user.commitChange(mResolver);
			
			mApis.put(account, client);
			mExpiredAccounts.remove(account);
			if (cur) setCurrentAccount(account);
			
			mContext.onLogined(account);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}
	
	@Override
	public boolean isLogined(String account) throws RemoteException {
        return getApi(account) != null;
	}

	/**
	 * Same shape as initOathAccount, but through xAuth with the password; this is the only login
	 * path shown that updates the login date.
	 */
	@Override
	public synchronized void login(String account, String password, boolean cur,
			ICallback callback) throws RemoteException {
		account = account.toLowerCase();
		
		ClientSession session = createSession(); 
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.loginWithXAuth(account, password);
			Credentials token = client.getSession().credentials;
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.setToken(token.key, token.secret);
			user.updateLoginDate();
			user.commitChange(mResolver);
			
			mApis.put(account, client);
			mExpiredAccounts.remove(account);
			if (cur) setCurrentAccount(account);

			mContext.onLogined(account);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}

	/**
	 * Same flow as login, with completeRegister exchanging the QQ token and open id for
	 * credentials.
	 */
	@Override
	public synchronized void loginByQQ(String account, String qqToken,
			String openId, boolean cur, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();
		
		ClientSession session = createSession();
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.completeRegister(qqToken, openId);
			Credentials token = client.getSession().credentials;
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.setToken(token.key, token.secret);
			user.commitChange(mResolver);
			
			mApis.put(account, client);
			mExpiredAccounts.remove(account);
			if (cur) setCurrentAccount(account);
			
			mContext.onLogined(account);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}

	/**
	 * Same flow as loginByQQ, with completeLogin exchanging the Weibo token and uid.
	 */
	@Override
	public synchronized void loginBySinaWeibo(String account, String weiboToken,
			String uid, boolean cur, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();
		
		ClientSession session = createSession();
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.completeLogin(weiboToken, uid);
			Credentials token = client.getSession().credentials;
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.setToken(token.key, token.secret);
			user.commitChange(mResolver);
			
			mApis.put(account, client);
			mExpiredAccounts.remove(account);
			if (cur) setCurrentAccount(account);

			mContext.onLogined(account);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}

	/**
	 * Unlike delete, the row is kept and only its credentials are cleaned, and the current account
	 * is left as it is.
	 */
	@Override
	public synchronized void logout(String account, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();
		
		mApis.remove(account);
		
		KssUser user = KssUser.findByAccount(mResolver, account);
		user.clean();
		user.commitChange(mResolver);
		
		mContext.onLogout(account);
		if (callback != null) {
			callback.done(null);
		}
	}

	@Override
	public long needKeepService() {
		return 0;
	}

	@Override
	public void onClearUserData(String account, boolean deleteUserData) {
		// Nothing to do
	}

	@Override
	public void onCreate() {
		init();
	}

	/**
	 * No broadcast when both values are equal, including both null. beginBroadcast must be paired
	 * with finishBroadcast, and a RemoteException from one dead client is ignored so the rest are
	 * still called.
	 */
	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) {
		if (!TextUtils.equals(oldAccount, newAccount)) {
			IAccountListener listener;
			int n = mAccountListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				listener = (IAccountListener)mAccountListeners.getBroadcastItem(i);
				
				try {
					listener.onCurrentAccountChanged(oldAccount, newAccount);
				} catch (RemoteException e) {
				}
			}
			mAccountListeners.finishBroadcast();
		}
	}

	@Override
	public void onDataCleared(String account) {
		// Nothing to do
	}

	/**
	 * Same broadcast pattern as onCurrentAccountChanged, without the equality check.
	 */
	@Override
	public void onDeleteAccount(String account) {
		IAccountListener listener;
		int n = mAccountListeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			listener = (IAccountListener)mAccountListeners.getBroadcastItem(i);
			
			try {
				listener.onDeleteAccount(account);
			} catch (RemoteException e) {
			}
		}
		mAccountListeners.finishBroadcast();
	}

	/**
	 * kill unregisters every listener in both lists.
	 */
	@Override
	public void onDestroy() {
		
		mExpiredListeners.kill();
		mAccountListeners.kill();
	}

	/**
	 * A user-info refresh with no callback is queued before listeners hear of the login.
	 */
	@Override
	public void onLogined(String account) {
		updateUserInfo(account, null);
		
		IAccountListener listener;
		int n = mAccountListeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			listener = (IAccountListener)mAccountListeners.getBroadcastItem(i);
			
			try {
				listener.onLogined(account);
			} catch (RemoteException e) {
			}
		}
		mAccountListeners.finishBroadcast();
	}

	/**
	 * Same broadcast pattern as onDeleteAccount.
	 */
	@Override
	public void onLogout(String account) {
		IAccountListener listener;
		int n = mAccountListeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			listener = (IAccountListener)mAccountListeners.getBroadcastItem(i);
			
			try {
				listener.onLogout(account);
			} catch (RemoteException e) {
			}
		}
		mAccountListeners.finishBroadcast();
	}

	@Override
	public void onNetChanged() {
		// Nothing to do
	}

	@Override
	public void onReceiveAction(Intent intent) {
		// Nothing to do
	}

	@Override
	public void registAccountListener(IAccountListener listener)
			throws RemoteException {
		mAccountListeners.register(listener);
	}
	
	@Override
	public void registAuthExpiredListener(IAuthExpiredListener listener)
			throws RemoteException {
		mExpiredListeners.register(listener);
	}

	/**
	 * Creates the account on the server but does not sign in: no token is stored and mApis is
	 * unchanged. Committing the row makes the account show up in getAccountList.
	 */
	@Override
	public synchronized void register(String account, String password,
			ICallback callback) throws RemoteException {
		
		account = account.toLowerCase();
		
		ClientSession session = createSession();
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.registerWithoutVerification(account, password);
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.commitChange(mResolver);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}

	/**
	 * Same flow as register through registerMobile, but not synchronized.
	 */
	@Override
	public void registerByPhoneNumber(String account, String password, String mobileCode,
			ICallback callback) throws RemoteException {
		
		account = account.toLowerCase();
		
		ClientSession session = createSession();
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.registerMobile(account, mobileCode, password);
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.commitChange(mResolver);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}

	/**
	 * Asks the server to send a registration code for the account; the row is committed even
	 * though no token exists yet.
	 */
	@Override
	public void requestRegMobileCode(String account, ICallback callback)
			throws RemoteException {
		
		account = account.toLowerCase();
		
		ClientSession session = createSession();
		
		Result res = new Result();
		SybedorApi client = new SybedorApi(session);
		
		try {
			client.requestMobileRegister(account);
			
			KssUser user = KssUser.findByAccount(mResolver, account);
			user.commitChange(mResolver);
		} catch (Throwable e) {
			res.setError(e);
		}
		callback.done(res);
	}
	
	@Override
	public void unregistAccountListener(IAccountListener listener)
			throws RemoteException {
		mAccountListeners.unregister(listener);
	}

	@Override
	public void unregistAuthExpiredListener(IAuthExpiredListener listener)
			throws RemoteException {
		mExpiredListeners.unregister(listener);
	}

	/**
	 * Returns at once; the account and callback travel in the message to mHandler, which runs on
	 * the common thread.
	 */
	@Override
	public void updateUserInfo(String account, ICallback callback) {
		Message msg = mHandler.obtainMessage(MSG_UPDATA_USERINFO, callback);
		msg.getData().putString(DATA_KEY_ACCOUNT, account);
		msg.sendToTarget();
	}

}
