/*
 * Queues cloud-drive actions (copy, move, delete, mkdir, share, link, document view, check-in,
 * account binding) that arrive through the remote interface and runs them one at a time on a
 * handler tied to the service's common thread. Each public entry point packs its arguments into a
 * Message bundle, stores it in mActionMap under a rising id and posts a wake-up message.
 * nextAction hands queued messages out in id order, and doAction calls the matching SybedorApi
 * method, mirrors file changes into KssProvider and reports a Result to the caller's callback.
 * mCurrentId, mLatestId and the map together decide whether the service must stay alive. Document
 * views are cached as zip files in a per-account cache directory, which clearing user data
 * deletes.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.ZipUtils;
import com.sybedor.client.BindResult;
import com.sybedor.client.ClientType;
import com.sybedor.client.DocType;
import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.ShareLink;
import com.sybedor.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class KssActionService extends IActionService.Stub implements
		KssServiceListener {
	private static final String LOG_TAG = "KssActionService";
	/**
	 * Bundle keys written by the public entry points and read back by doAction, so both sides must
	 * use the same key for each argument.
	 */
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_FROM = "from";
	private static final String EXTRA_TO = "to";
	private static final String EXTRA_EMAIL = "email";
	private static final String EXTRA_ACCESS_CODE = "access_code";
	private static final String EXTRA_CONV_TYPE = "conv_type";
	private static final String EXTRA_CONV_VIEW = "conv_view";
	private static final String EXTRA_NAME = "name";

	/**
	 * Values of Message.what that pick the operation in doAction's switch.
	 */
	private static final int MSG_ID_COPY = 1;
	private static final int MSG_ID_MOVE = 2;
	private static final int MSG_ID_DELETE = 3;
	private static final int MSG_ID_MKDIRS = 4;
	private static final int MSG_ID_DOCUMENT_VIEW = 5;
	private static final int MSG_ID_CHECKIN = 6;
	private static final int MSG_ID_SHARE_TO = 7;
	private static final int MSG_ID_SHARE_LINK = 8;
	private static final int MSG_ID_BIND_ACCOUNT = 9;

	/**
	 * What-code of the wake-up message that addAction posts; it is kept apart from the action
	 * codes, which live only inside the queued messages.
	 */
	private static final int MSG_ID_NEXT = 0;

	private static final String DOCUMENT_SUB_PATH = "document_cache";

	private final KssService mContext;
	private final ContentResolver mResolver;
	/**
	 * Queued actions keyed by id; an entry leaves when nextAction takes it or cancelAction drops
	 * it.
	 */
	private final SparseArray<Message> mActionMap;

	/**
	 * Id of the last action taken by nextAction, which is also the id of the action being run;
	 * mLatestId is the last id issued by addAction.
	 */
	private int mCurrentId;
	private int mLatestId;

	/**
	 * Ids cancelled after they were taken or before they were issued; doAction removes the current
	 * id once it finishes.
	 */
	HashSet<Integer> mCanceldIDs = new HashSet<Integer>();

	KssActionService(KssService context) {
		mContext = context;
		mResolver = context.getContentResolver();
		mActionMap = new SparseArray<Message>();
	}

	private Handler mHandler;

	/**
	 * Creates the handler lazily on the common thread's looper; the lock makes concurrent binder
	 * calls share a single handler.
	 */
	private Handler getHandler() {
		synchronized (this) {
			if (mHandler == null)
				mHandler = new ActionHandler(this, mContext
						.getCommonThread().getLooper());
			return mHandler;
		}
	}

	@Override
	public void onCreate() {
		// Starting both at -1 makes the first addAction issue id 0, and makes nextAction's first
		// increment land on 0.
		mCurrentId = -1;
		mLatestId = -1;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void getNeedHandleAction(Set actionSet) {
	}

	@Override
	public void onNetChanged() {
	}

	@Override
	public void onCurrentAccountChanged(String account, String currentAccount) {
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
	public void onClearUserData(String account, boolean clearAll) {
		cleanDocument(account);
	}

	@Override
	public void onDataCleared(String account) {
		cleanDocument(account);
	}

	@Override
	public long needKeepService() {
		// Returns 0 once the queue has drained and -1 while it has not. isEmpty turns true as soon
		// as the last action is taken, before it has finished running.
		return isEmpty() ? 0 : -1;
	}

	private synchronized boolean isEmpty() {
		return mCurrentId == mLatestId && mActionMap.size() <= 0;
	}

	/**
	 * May return null when the account has no api; doAction treats that as token error code 15.
	 */
	private SybedorApi getApi(String userId) {
		return ((KssAccountService) mContext.getSubService(
				KssAccountService.class)).getApi(userId);
	}

	/**
	 * Rejects any null or empty string. A null or empty argument list passes.
	 */
	private static void assertParams(String... strings) {
		if (strings == null || strings.length <= 0)
			return;
		for (String s : strings) {
			if (TextUtils.isEmpty(s))
				throw new IllegalArgumentException("Invalid params.");
		}
	}

	/**
	 * Walks ids upward from mCurrentId + 1 and removes each one it visits, so gaps left by
	 * cancelled ids are skipped. Example: with mCurrentId 3 and only id 5 queued, the loop visits
	 * 4, finds nothing, then returns 5. It returns null when the map is empty.
	 */
	final synchronized Message nextAction() {
		Message result = null;
		while (result == null && mActionMap.size() > 0) {
			++mCurrentId;
			result = mActionMap.get(mCurrentId);
			mActionMap.remove(mCurrentId);
		}
		return result;
	}

	/**
	 * The id is issued and stored under the lock, but the post happens outside it. Removing any
	 * pending wake-up first keeps at most one queued. The returned id is what cancelAction
	 * expects.
	 */
	private int addAction(Message msg) {
		int id;
		synchronized (this) {
			id = mLatestId + 1;
			mLatestId = id;
			mActionMap.put(id, msg);
		}
		Handler h = getHandler();
		h.removeMessages(MSG_ID_NEXT);
		h.sendEmptyMessage(MSG_ID_NEXT);
		return id;
	}

	private void accountExpired(String userId) {
		KssAccountService ass = (KssAccountService) mContext.getSubService(
				KssAccountService.class);
		ass.markAuthExpired(userId);
	}

	/**
	 * Runs one queued action. Missing data or an empty account throws before the try block, so in
	 * that case no Result reaches the callback. retryAuth is false on the first call and true on
	 * the single retry after a token refresh.
	 */
	final Result doAction(Message msg, boolean retryAuth) {
		Result result = new Result();

		Bundle params = msg == null ? null : msg.peekData();
		if (params == null)
			throw new IllegalArgumentException("Invalid params.");
		String userId = params.getString(EXTRA_ACCOUNT);
		String from = params.getString(EXTRA_FROM);
		String to = params.getString(EXTRA_TO);

		ICallback callback = null;
		if (TextUtils.isEmpty(userId))
			throw new IllegalArgumentException("account should not be empty.");

		IProgressListener lis = null;
		// documentView sends an ActionCallbacks that carries a progress listener; every other
		// entry point sends a plain ICallback.
		if (msg.obj instanceof ActionCallbacks) {
			ActionCallbacks acs = (ActionCallbacks) msg.obj;
			callback = acs.callback;
			lis = acs.progressListener;
		} else if (msg.obj instanceof ICallback)
			callback = (ICallback) msg.obj;

		SybedorApi api = getApi(userId);
		try {
			// A missing api is reported as code 15, so the catch block marks the account expired
			// rather than retrying.
			if (api == null)
				throw new SybedorException(15,
						"Token expired, please login again!");

			// An unknown what-code matches no case and yields an empty Result with no error.
			switch (msg.what) {
			case MSG_ID_COPY:
				assertParams(from, to);
				_doCopy(api, userId, from, to, result);
				break;
			case MSG_ID_MOVE:
				assertParams(from, to);
				_doMove(api, userId, from, to, result);
				break;
			case MSG_ID_DELETE:
				assertParams(from);
				_doDelete(api, userId, from, result);
				break;
			case MSG_ID_MKDIRS:
				assertParams(from);
				doMkdir(api, userId, from, result);
				break;
			case MSG_ID_DOCUMENT_VIEW:
				String type = params.getString(EXTRA_CONV_TYPE);
				String client = params.getString(EXTRA_CONV_VIEW);
				assertParams(from, type, client);
				// mCurrentId is passed as this action's id, so the unzip callback can tell which
				// action it belongs to.
				_doDocumentView(api, userId, mCurrentId, type, client, from,
						lis, result);
				break;
			case MSG_ID_CHECKIN:
				_doCheckin(api, userId, result);
				break;
			case MSG_ID_SHARE_TO:
				assertParams(from, to);
				_doShareTo(api, userId, from, to, result);
				break;
			case MSG_ID_SHARE_LINK:
				assertParams(from);
				String accessCode = params.getString(EXTRA_ACCESS_CODE);
				String shareName = params.getString(EXTRA_NAME);
				_doShareLink(api, userId, from, shareName, accessCode, result);
				break;
			case MSG_ID_BIND_ACCOUNT:
				accessCode = params.getString(EXTRA_ACCESS_CODE);
				String email = params.getString(EXTRA_EMAIL);
				assertParams(email, accessCode);
				_doBindAccount(api, userId, email, accessCode, result);
				break;
			}
		} catch (Throwable e) {
			Logger.error(LOG_TAG, "Meet exception when handle action.", e);
			// Every failure, parameter checks included, is stored in the Result instead of
			// propagating to the handler.
			result.setError(e);
			// Error code 15 means the token is no longer valid: refresh it once and retry.
			if (e instanceof SybedorException
					&& ((SybedorException) e).getErrorCode() == 15) {
				// The retry happens at most once. The recursive call passes retryAuth true, so a
				// second code 15 marks the account expired instead of looping, and it reports to
				// the callback itself. With no api or no session there is nothing to refresh.
				if (retryAuth || api == null || api.getSession() == null) {
					accountExpired(userId);
				} else {
					try {
						api.refreshToken();
						return doAction(msg, true);
					} catch (Throwable e1) {
						accountExpired(userId);
					}
				}
			}
		}

		synchronized (this) {
			// Clears any cancel mark for the action that just ran.
			mCanceldIDs.remove(mCurrentId);
		}
		if (callback != null) {
			try {
				// The callback lives in another process; a RemoteException from it is only logged.
				callback.done(result);
			} catch (RemoteException e) {
				Logger.error(LOG_TAG, "Unscheduled exception.", e);
			}
		}
		return result;
	}

	private void _doShareLink(SybedorApi api, String userId, String from,
			String shareName, String accessCode, Result result)
			throws SybedorException {
		// The url and the access code go into the result bundle only when the server returns them.
		ShareLink link = api.getShare(from, shareName, accessCode);
		Bundle data = result.getBundle();
		if (link.url != null)
			data.putString("url", link.url);
		if (link.accessCode != null)
			data.putString(EXTRA_ACCESS_CODE, link.accessCode);
	}

	private void _doDocumentView(SybedorApi api, String userId, int id,
			String type, String client, String from, IProgressListener lis,
			Result result) throws SybedorException {
		// The cache name comes from the source path's hashCode, so the same path always maps to
		// the same file; a hash of -42 gives "-42.zip" in the account's document directory.
		String dest = getDocumentPath(userId).getAbsolutePath() + "/"
				+ from.hashCode() + ".zip";
		String pathResolved = KssFile.resolveSharePath(
				mContext.getContentResolver(), from);
		// The client name is upper-cased before valueOf; a name that matches no constant throws
		// IllegalArgumentException, which doAction records in the Result.
		api.getDocumentView(DocType.parse(type),
				client == null ? null : ClientType
						.valueOf(client.toUpperCase()), pathResolved, dest,
				new UnzipTaskCallback(this, lis, dest, result, id));
	}

	/**
	 * The remote copy runs first, so the provider is only updated after it succeeds. The
	 * destination is split for the provider: "/a/b.txt" gives des_dir "/a" and des_name "b.txt".
	 */
	private void _doCopy(SybedorApi api, String userId, String from, String to,
			Result result) throws SybedorException {
		api.copyFile(from, to);

		Bundle param = new Bundle();
		File dest = new File(to);
		param.putString("des_dir", dest.getParent());
		param.putString("des_name", dest.getName());
		KssProvider.callProvider(mResolver, KssProvider.getCallUri(),
				"copy", from, param);
	}

	/**
	 * Same order as _doCopy: remote move first, then the local provider gets the split
	 * destination.
	 */
	private void _doMove(SybedorApi api, String userId, String from, String to,
			Result result) throws SybedorException {
		api.moveFile(from, to);

		Bundle param = new Bundle();
		File dest = new File(to);
		param.putString("des_dir", dest.getParent());
		param.putString("des_name", dest.getName());
		KssProvider.callProvider(mResolver, KssProvider.getCallUri(),
				"move", from, param);
	}

	private void _doDelete(SybedorApi api, String userId, String from,
			Result result) throws SybedorException {
		// The provider row is removed only after the remote delete returns without an exception.
		api.deleteFile(from, true);

		KssProvider.callProvider(mResolver, KssProvider.getCallUri(),
				"delete", from, null);
	}

	private void _doCheckin(SybedorApi api, String userId, Result result)
			throws SybedorException {
		// Stores the sign-in result and then reloads the account's user info.
		result.setResult(api.signIn());

		((KssAccountService) mContext.getSubService(KssAccountService.class))
				.updateUserInfo(userId, null);
	}

	private void _doShareTo(SybedorApi api, String userId, String from,
			String to, Result result) throws SybedorException {
		// The count returned by the api is exposed under the key "result".
		int succCount = api.shareTo(from, to);
		Bundle data = result.getBundle();
		data.putInt("result", succCount);
	}

	private void _doBindAccount(SybedorApi api, String userId, String email,
			String captcha, Result result) throws SybedorException {
		// The BindResult is stored as a Serializable under "result" for the callback to read.
		BindResult br = api.bindAccount(email, captcha);
		Bundle data = result.getBundle();
		data.putSerializable("result", br);
	}

	/**
	 * Creates the remote folder and then records it through the provider's "mkdir" call.
	 */
	void doMkdir(SybedorApi api, String userId, String path, Result result)
			throws SybedorException {
		api.createFolder(path);
		KssProvider.callProvider(mResolver, KssProvider.getCallUri(),
				"mkdir", path, null);
	}

	@Override
	public int copy(String account, String from, String to, ICallback callback) {
		// Entry points only enqueue and return the action id; the callback travels in msg.obj and
		// is called later on the handler thread.
		Message msg = getHandler().obtainMessage(MSG_ID_COPY, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_FROM, from);
		params.putString(EXTRA_TO, to);
		return addAction(msg);
	}

	@Override
	public int move(String account, String from, String to, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_MOVE, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_FROM, from);
		params.putString(EXTRA_TO, to);
		return addAction(msg);
	}

	@Override
	public int delete(String account, String path, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_DELETE, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_FROM, path);
		return addAction(msg);
	}

	@Override
	public int shareTo(String account, String from, String to,
			ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_SHARE_TO, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_FROM, from);
		params.putString(EXTRA_TO, to);
		return addAction(msg);
	}

	@Override
	public int shareLink(String account, String from, String shareName,
			String accessCode, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_SHARE_LINK, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_FROM, from);
		params.putString(EXTRA_ACCESS_CODE, accessCode);
		params.putString(EXTRA_NAME, shareName);
		return addAction(msg);
	}

	@Override
	public int mkdirs(String account, String path, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_MKDIRS, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_FROM, path);
		return addAction(msg);
	}

	@Override
	public int checkin(String account, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_CHECKIN, callback);
		msg.getData().putString(EXTRA_ACCOUNT, account);
		return addAction(msg);
	}

	@Override
	public int documentView(String account, String type, String client,
			String from, ICallback callback, IProgressListener progress) {
		// Bundles the callback and the progress listener, because a Message carries only one obj.
		ActionCallbacks cb = new ActionCallbacks(this);
		cb.callback = callback;
		cb.progressListener = progress;
		Message msg = getHandler().obtainMessage(MSG_ID_DOCUMENT_VIEW, cb);
		Bundle params = msg.getData();
		params.putString(EXTRA_FROM, from);
		params.putString(EXTRA_CONV_TYPE, type);
		params.putString(EXTRA_CONV_VIEW, client);
		params.putString(EXTRA_ACCOUNT, account);
		return addAction(msg);
	}

	@Override
	public int bindAccount(String account, String email, String captcha,
			ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_BIND_ACCOUNT, callback);
		Bundle params = msg.getData();
		params.putString(EXTRA_ACCOUNT, account);
		params.putString(EXTRA_EMAIL, email);
		params.putString(EXTRA_ACCESS_CODE, captcha);
		return addAction(msg);
	}

	@Override
	public synchronized boolean cancelAction(int id) {
		Message aim = mActionMap.get(id);
		boolean runing = false;
		if (aim != null) {
			runing = true;
		}
		if (runing) {
			mActionMap.remove(id);
			aim.recycle();
		} else if (id >= mCurrentId)
			mCanceldIDs.add(id);

		return runing;
	}

	@Override
	public long computeUserDataSize(String account) {
		// Reports the byte size of this account's document-view cache.
		File dir = getDocumentPath(account);
		return FileUtils.getDirSize(dir.getAbsolutePath());
	}

	private synchronized void cleanDocument(String userId) {
		// Deletes the account's whole document-view cache.
		File dir = getDocumentPath(userId);
		FileUtils.deleteDir(dir.getAbsolutePath());
	}

	// Returns the file if it is a writable directory or could be created as one, else null.
	private static File getDir(File file) {
		if (file == null)
			return null;
		// Exceptions thrown by the file checks are swallowed, and the method returns null.
		try {
			if (file.exists()) {
				if (!file.isDirectory()) {
					return null;
				}
				if (file.canWrite()) {
					return file;
				}
			} else {
				return file.mkdirs() ? file : null;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns the per-account cache folder, creating it and setting mode 0775 on the way. With an
	 * empty userId it returns the shared root, and it returns null when neither root is usable.
	 */
	private File getDocumentPath(String userId) {
		// The FileUtils cache root is preferred, with the app's own cache dir as fallback.
		File out = getDir(new File(FileUtils.getCacheRoot(mContext),
				DOCUMENT_SUB_PATH));
		if (out == null) {
			out = getDir(new File(mContext.getCacheDir(), DOCUMENT_SUB_PATH));
		}
		if (out != null) {
			FileUtils.setPermissions(out.getAbsolutePath(), 0775, -1, -1);
		}
		if (out != null && !TextUtils.isEmpty(userId)) {
			out = getDir(new File(out, userId));
			FileUtils.setPermissions(out.getAbsolutePath(), 0775, -1, -1);
		}
		return out;
	}

	public String unzip(String path) throws IOException {
		// The zip is extracted into a folder named after the path minus its extension: "/c/12.zip"
		// becomes "/c/12". A path with no dot makes substring throw
		// StringIndexOutOfBoundsException.
		String name = path.substring(0, path.lastIndexOf("."));
		File file = new File(path);
		ZipUtils.unzip(file, name);
		// Returns the first top-level entry ending in ".html", in the order list() gives, or null
		// if there is none or the folder cannot be listed.
		String[] names = new File(name).list();
		if (names != null) {
			for (String subName : names) {
				if (subName.endsWith(".html"))
					return name + "/" + subName;
			}
		}
		return null;
	}
}
