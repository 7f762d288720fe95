/*
 * Provides the shared base for activities that list one account's remote files, turning a
 * long-press into an operation menu and sending download, upload, move, delete, rename, new-folder
 * and sharing requests to the transfer and action services. Each request's callback goes to
 * prepareCallback, which posts resultHandler a Message: what is a numeric action code, arg1 is 1
 * for success or 0 for failure, and the data Bundle carries the file name plus any result fields.
 * The on...Result methods each read arg1 and those Bundle keys to show toasts, progress or share
 * choosers. onLocalFileResult follows a download's status and, when the selected file finishes,
 * opens or shares it according to operationState. selectedPaths, mode, fileType and operationState
 * are shared by the menu, the managed dialogs and these handlers, and the selection and mode are
 * saved and restored with instance state.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Loader;
import android.content.CursorLoader;
import cn.sybedor.android.document.ViewDocumentActivity;
import cn.sybedor.android.filebrowser.FileIconHelper;
import cn.sybedor.android.filebrowser.adapter.FileListAdapter;
import cn.sybedor.android.kss.FileProvider;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFolder;
import cn.sybedor.android.kss.KssProvider;
import cn.sybedor.android.kss.KssTransService;
import cn.sybedor.android.kss.Result;
import cn.sybedor.android.kss.TransItem;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionMenu;
import cn.sybedor.widget.ActionMenuItem;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.FileOperationMenu;
import cn.sybedor.widget.SybedorDialog;
import cn.sybedor.widget.SybedorProgressDialog;
import cn.sybedor.widget.MenuActionListener;

import com.sybedor.log.Logger;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.LangUtils;

public abstract class FileBrowserBasicActivity extends BasicActivity
		implements OnScrollListener, OnItemClickListener,
		OnItemLongClickListener, LoaderCallbacks<Cursor> {

	/**
	 * Remote folder shown in the list; it starts at the root "/". Downloads, new folders and the
	 * share-root check in showFileMenu are all resolved against it.
	 */
	String currentPath = "/";

	protected ListView listView;
	protected FileListAdapter adapter;

	/**
	 * Holds "noUser" until onServiceReady reads the account for token 1. The cache, transfer and
	 * share calls use this cached value, while moveFiles, deleteFiles and renameFile ask
	 * accountService directly each time.
	 */
	String currentAccount = "noUser";
	/**
	 * Copied from the "type" column of the last long-pressed file. 0 and 1 choose which menu items
	 * appear and how much of the old name the rename dialog selects.
	 */
	private int fileType;

	/**
	 * Only the opening-progress dialog is kept here; updateProgress writes to it and
	 * dismissOpeningProgress clears it back to null.
	 */
	private SybedorProgressDialog progressDialog;
	private ActionMenu popupMenu;

	private static final int STATE_NORMAL = 0x0001;
	private static final int STATE_DOWNLOAD_FOR_OPEN = 0x0002;
	private static final int STATE_DOWNLOAD_FOR_SEND = 0x0003;

	/**
	 * Tells the download handlers what to do once a file arrives: STATE_DOWNLOAD_FOR_OPEN opens
	 * it, STATE_DOWNLOAD_FOR_SEND shares it, and STATE_NORMAL does neither.
	 */
	private int operationState = STATE_NORMAL;

	/**
	 * Remote paths chosen for the next operation. showFileMenu resets it to the single
	 * long-pressed path, and the rename dialog and onLocalFileResult both read its first entry.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private SelectMode mode = SelectMode.NORMAL;

	private MenuActionListener menuItemListener = new BrowserMenuListener(this);

	private static final String KEY_RESTORE_SELECTED_FILE = "key_restore_get_selected_file_paths";
	private static final String KEY_RESTORE_CURRENNT_MODLE = "key_restore_get_modle";

	private final BroadcastReceiver transReceiver = new TaskReceiver(this);
	private final BroadcastReceiver syncReceiver = new SyncStateReceiver(this);

	/**
	 * Receives every result Message built by sendResult, so service callbacks get handled on this
	 * handler's thread rather than inside the callback.
	 */
	private Handler resultHandler = new MessageDispatcher(this);

	/**
	 * Gets message 300 a short delay after a text-entry dialog is prepared.
	 */
	private Handler inputHandler = new InputMethodHandler(this);

	/**
	 * A sync of the folder shown ended with an error.
	 */
	protected abstract void onSyncFailed();

	/**
	 * A sync of the folder shown started.
	 */
	protected abstract void onSyncStarted();

	/**
	 * A sync of the folder shown ended without an error.
	 */
	protected abstract void onSyncFinished();

	public String getCurrentPath() {
		return this.currentPath;
	}

	public String getCurrentAccount() {
		return this.currentAccount;
	}

	public SelectMode getMode() {
		return mode;
	}

	protected void clearSelectedPaths() {
		selectedPaths.clear();
	}

	protected void registerTransReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(KssTransService.ACTION_TRANS);
		this.registerReceiver(this.transReceiver, filter);
	}

	protected void registerSyncReceiver() {
		IntentFilter filter = FileProvider.getSyncBroadcastFilter();
		this.registerReceiver(this.syncReceiver, filter);
	}

	protected ArrayList<String> getSelectedPaths() {
		return this.selectedPaths;
	}

	/**
	 * @return 获取标记为选择的文件路径集第一个
	 */

	public String getFirstSelectedPath() {

		// Returns "" instead of failing when nothing is selected, so callers can use the result in
		// getFileName or equals checks without a size test first.
		return getSelectedPaths().size() > 0 ? (String) getSelectedPaths()
				.get(0) : "";

	}

	protected void refreshAdapter() {
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	protected void unregisterTransReceiver() {
		this.unregisterReceiver(transReceiver);
	}

	protected void unregisterSyncReceiver() {
		this.unregisterReceiver(syncReceiver);
	}

	/**
	 * 下载指定文件以处理(例如以相关APP打开或分享)
	 */
	protected void downloadFileForOpen(String path, String fullPath,
			final String name) {
		// Any failure, including a cache path lookup error, is reported as action 1 with a null
		// result, which prepareCallback turns into a failure.
		try {
			String save = CacheDirs.getInstance().getCacheFile(path, currentAccount)
					.getAbsolutePath();
			// The leading true sets this task apart from downloadFile's. The result comes back as
			// action 1, and on success its Bundle "_id" becomes the task id for the
			// opening-progress dialog.
			transService.addDownloadTask(true, getCurrentAccount(),
					new String[] { fullPath }, save,
					new ICallback.Stub() {

						@Override
						public void done(Result result)
								throws RemoteException {
							prepareCallback(1, name, result);
						}
					});
		} catch (Exception e) {
			Logger.error("FileBrowserBasicActivity", "add direct file download operation failed", e);
			prepareCallback(1, name, null);
		}
	}

	/**
	 * 标记选择文件，以供接下来的操作使用
	 */
	protected void addSelectedPath(String path) {
		selectedPaths.add(path);
	}

	protected void removeSelectedPath(String path) {
		selectedPaths.remove(path);
	}

	/**
	 * A null callback is passed, so no result ever reaches prepareCallback; a failure to add the
	 * task is only logged.
	 */
	protected void uploadFiles(String path, String[] files) {
		try {
			transService.addUploadTask(getCurrentAccount(), path, files, null);
		} catch (Exception e) {
			Logger.error("FileBrowserBasicActivity", "add file upload operation failed", e);
		}
	}

	/**
	 * 分享指定文件
	 * 
	 * @param file
	 * @param context
	 */
	protected void shareFile(File file, Context context) {
		String mimeType = getMimeType(file);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);

		// The file is passed as a file: URI to the cached copy. Any failure to start the chooser
		// ends in a toast naming the file, not in an exception.
		Uri uri = Uri.fromFile(file);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		try {
			context.startActivity(Intent.createChooser(intent, file.getName()));
		} catch (Exception e) {
			Logger.error(tag, "send file failed", e);
			showToast(this.getString(R.string.share_file_failed, file.getName()));
		}
	}

	/**
	 * 分享指定文件
	 */
	protected void shareToMail(final String path, String email) {
		// Only a RemoteException is caught here. The result arrives as action 10, and
		// prepareCallback copies the service's "result" int so onShareResult can tell a -1 answer
		// apart.
		try {
		actionService.shareTo(getCurrentAccount(), path, email,
				new ICallback.Stub() {
					@Override
					public void done(Result result)
							throws RemoteException {
						prepareCallback(10,
								CacheDirs.getFileName(path), result);
					}
				});
		}catch (RemoteException e) {
			Logger.error("FileBrowserBasicActivity", "share link operation failed", e);
			Bundle extraData = new Bundle();
			extraData.putString("extra_call_back_name",
					CacheDirs.getFileName(path));
			prepareCallback(10,
					CacheDirs.getFileName(path), null);
		}

	}

	/**
	 * 下载指定文件
	 */
	protected void downloadFile(String path, String fullPath, final String name) {
		// Same save location as downloadFileForOpen, but with false and action code 2; success
		// carries no task id, so no opening progress is shown.
		try {
			transService.addDownloadTask(false, getCurrentAccount(),
					new String[] { fullPath },
					CacheDirs.getInstance().getCacheFile(path, currentAccount)
							.getAbsolutePath(),
					new ICallback.Stub() {

						@Override
						public void done(Result result)
								throws RemoteException {
							prepareCallback(2, name, result);
						}
					});
		} catch (Exception e) {
			Logger.error("FileBrowserBasicActivity", "add file download operation failed", e);
			Bundle extraData = new Bundle();
			extraData.putString("extra_call_back_name", name);
			prepareCallback(2, name, null);
		}
	}

	/**
	 * 移动文件到指定路径下
	 */
	protected void moveFiles(final String path, String[] paths) {
		// Shows progress, then issues one move per source. Each target is path + "/" + the
		// source's own name, so "/a/x.txt" moved to "/b" becomes "/b/x.txt".
		showProgressDialog(R.string.move_file_description);

		final int total = paths.length;
		String targetPath = "";
		for (int i = 0; i < total; i++) {
			try {

				final int currentFile = i;
				targetPath = paths[i];
				final String extra_name = CacheDirs.getFileName(targetPath);
				actionService.move(accountService.getCurrentAccount(),
						targetPath, path + "/" + extra_name, new ICallback.Stub() {
							@Override
							public void done(Result result)
									throws RemoteException {
								// Only the last source's callback reports, so for three paths only
								// currentFile 2 reaches prepareCallback and the outcome of the
								// first two is not shown. An empty array starts no move and so
								// produces no callback.
								if (currentFile == total - 1) {
									prepareCallback(7, extra_name,
											result);
								}
							}
						});
			} catch (RemoteException e) {
				// A failed call reports the name of the path that failed and stops the loop, so
				// later paths are never sent.
				Logger.error("FileBrowserBasicActivity", "move failed", e);
				prepareCallback(7,
						CacheDirs.getFileName(targetPath), null);
				break;
			}
		}
	}

	/**
	 * 删除指定的多个文件
	 */
	void deleteFiles(String[] paths) {
		// Works like moveFiles: one delete per path, a result reported only for the last one, and
		// the loop stopped at the first thrown exception.
		showProgressDialog(R.string.delete_file_description);

		final int total = paths.length;
		String targetPath = "";
		for (int i = 0; i < total; i++) {
			try {
				final int currentFile = i;
				targetPath = paths[i];
				final String extra_name = CacheDirs.getFileName(targetPath);
				actionService.delete(accountService.getCurrentAccount(),
						targetPath, new ICallback.Stub() {
							@Override
							public void done(Result result)
									throws RemoteException {
								// For paths {"/a", "/b"} only the callback of "/b" (index 1) posts
								// action 5.
								if (currentFile == total - 1) {
									prepareCallback(5, extra_name, result);
								}
							}
						});
			} catch (Exception e) {
				Logger.error("FileBrowserBasicActivity", "delete failed", e);
				prepareCallback(5, CacheDirs.getFileName(targetPath), null);
				break;
			}
		}
	}

	/**
	 * 递归删除本地文件或目录
	 */
	boolean deleteLocalFile(File file) {
		// Children are deleted first, so each directory is empty by the time its own delete is
		// tried.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File child : files) {
				deleteLocalFile(child);
			}
		}
		// Only the top-level delete result is returned; the results of deleting children are not
		// collected.
		return file.delete();
	}

	/**
	 * 重命名指定文件
	 */
	final void renameFile(String parentPath, String oldPath, final String newName) {
		// A rename is a move of oldPath to parentPath + "/" + newName in the same folder, for
		// example "/docs" and "b.txt" give "/docs/b.txt". The outcome comes back as action 9.
		showProgressDialog(R.string.rename_file_description);
		try {
			actionService.move(accountService.getCurrentAccount(), oldPath,
					parentPath + "/" + newName, new ICallback.Stub() {
						@Override
						public void done(Result result)
								throws RemoteException {
							prepareCallback(9, newName, result);
						}
					});
		} catch (RemoteException e) {
			Logger.error("FileBrowserBasicActivity", "rename failed", e);
			prepareCallback(9, newName, null);
		}
	}

	/**
	 * 对指定文件创建分享链接
	 */
	protected void createShareLink(String path, final String name, String desc) {
		// The service's answer comes back as action 11. prepareCallback keeps its "url" only when
		// it is non-empty, and onShareLinkResult treats a missing url as failure.
		try {
			actionService.shareLink(getCurrentAccount(), path, name, desc,
					new ICallback.Stub() {

						@Override
						public void done(Result result)
								throws RemoteException {
							prepareCallback(11,
									name, result);
						}
					});
		} catch (RemoteException e) {
			Logger.error("FileBrowserBasicActivity", "share link operation failed", e);
			prepareCallback(11, name, null);
		}
	}

	/**
	 * 整理操作结果，交由主线程处理
	 */
	void prepareCallback(int action, String name, Result result) {
		// Success means a non-null result with no error, so a null result from the catch blocks
		// always becomes a failure. The progress dialog is dismissed before anything is posted.
		boolean success = false;
		dismissProgressDialog();
		Bundle extraData = new Bundle();
		extraData.putString("extra_call_back_name", name);
		// Only three action codes copy extra fields: 1 the task id, 10 the "result" int and 11 the
		// "url". All other codes carry just the name.
		if (result != null) {
			if (result.getError() == null) {
				success = true;
			}
			switch (action) {
			case 1:
				if (success) {
					// Only success on action 1 adds the task id, so a failed open-download carries
					// no id.
					extraData.putInt("extra_call_back_task_id",
							result.getBundle().getInt("_id"));
				}
				break;
			case 10:
				if (success && result.getBundle() != null) {
					extraData.putInt("result", result.getBundle().getInt("result"));
				}
				break;
			case 11: {
				// The bundle is checked for null before the url is read, because this case runs
				// for failures as well.
				String url = result.getBundle() != null
						? result.getBundle().getString("url") : null;
				if (success && !TextUtils.isEmpty(url)) {
					extraData.putString("url", url);
				}
				break;
			}
			default:
				break;
			}
		}
		sendResult(action, success, extraData);
	}

	private void sendResult(int action, boolean success, Bundle extraData) {
		// Codes 1 to 12 get arg1 set to 1 or 0 from success. Any other code keeps the obtained
		// message's default arg1.
		Message msg = resultHandler.obtainMessage(action);
		switch (action) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			if (success) {
				msg.arg1 = 1;
				break;
			}
			msg.arg1 = 0;
			break;
		default:
			break;
		}
		msg.setData(extraData);
		msg.sendToTarget();
	}

	void onDownloadForOpenResult(Message msg) {
		// On failure the share toast appears only when the download was started for sending; the
		// state is then reset so a later download is not shared by mistake.
		switch (msg.arg1) {
		case 0:
			if (operationState == STATE_DOWNLOAD_FOR_SEND) {
				showToast(getString(R.string.share_to_other_after_downloaded));
			}
			setOperationState(STATE_NORMAL);
			break;
		case 1:
			// Success opens a cancellable progress dialog tied to the returned task id, which
			// transfer progress then fills.
			showOpeningProgress(msg.getData().getString("extra_call_back_name"),
					msg.getData().getInt("extra_call_back_task_id"));
			break;
		default:
			break;
		}
	}

	void onAddTaskResult(Message msg) {
		// The success toast is shown whatever arg1 holds.
		showToast(getString(R.string.message_add_task_success));
		switch (msg.arg1) {
		default:
			return;
		}
	}

	void onUnhandledResult(Message msg) {
		switch (msg.arg1) {
		default:
			return;
		}
	}

	void onNewFolderResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.new_folder_failed,
					msg.getData().getString("extra_call_back_name")));
			break;
		default:
			break;
		}
	}

	void onDeleteResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.delete_failed,
					msg.getData().getString("extra_call_back_name")));
			break;
		default:
			break;
		}
	}

	void onIgnoredResult(Message msg) {
		switch (msg.arg1) {
		default:
			return;
		}
	}

	void onMoveResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.move_failed,
					msg.getData().getString("extra_call_back_name")));
			break;
		default:
			break;
		}
	}

	final void onWebOpenResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.web_open_file_failed));
			break;
		default:
			break;
		}
	}

	final void onRenameResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.rename_failed,
					msg.getData().getString("extra_call_back_name")));
			break;
		case 1:
			showToast(getString(R.string.rename_succeed));
			break;
		default:
			break;
		}
	}

	final void onShareLinkResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.download_link_failed));
			break;
		case 1: {
			String url = msg.getData().getString("url");
			// A reported success with no url is still shown as a link failure, and no chooser is
			// opened.
			if (TextUtils.isEmpty(url)) {
				showToast(getString(R.string.download_link_failed));
				break;
			}
			String text = getString(R.string.download_link_completed,
					msg.getData().getString("extra_call_back_name"));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT, text + url);
			startActivity(Intent.createChooser(intent,
					getString(R.string.choose_send_type)));
			break;
		}
		default:
			break;
		}
	}

	final void onShareResult(Message msg) {
		switch (msg.arg1) {
		case 0:
			showToast(getString(R.string.share_file_failed,
					msg.getData().getString("extra_call_back_name")));
			break;
		case 1:
			// The service answers -1 when sharing was refused because a parent folder is already
			// shared, which triggers the shared_by_parent toast.
			if (msg.getData().getInt("result") == -1) {
				showToast(getString(R.string.shared_by_parent));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public CursorLoader onCreateLoader(int id, Bundle params) {
		// The params Bundle must carry "load_data_uri"; selection and sort order are optional. No
		// projection or selection args are given, so every column is queried.
		final Uri uri = params.getParcelable("load_data_uri");
		CursorLoader loader = new CursorLoader(this, uri, null,
				params.getString("load_data_selection"), null,
				params.getString("load_data_order"));
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader is reset, so the adapter no longer reads a
		// closed cursor.
		adapter.setCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only closes the progress dialog; this method does not hand the loaded cursor to the
		// adapter.
		dismissProgressDialog();
	}

	public void setRowVisibleAndText(View view, int textViewId, boolean visible,
			int textId) {
		// The text is set even when the row is hidden, so a later show needs no second call.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(textViewId)).setText(textId);
	}

	/**
	 * 设置Mode
	 * 
	 * @param mode
	 */
	public void setMode(SelectMode mode) {
		this.mode = mode;

	}

	/**
	 * 以关联的应用打开指定文件
	 * 
	 * @param file
	 * @param context
	 */
	protected void openFileWithIntent(File file, Context context) {
		String mimeType = getMimeType(file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, mimeType);

		try {
			// Only ActivityNotFoundException is caught; it becomes a toast saying no app can open
			// this file.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.error("FileBrowserBasicActivity", "open file failed", e);
			showToast(getString(R.string.no_application_can_open_this_file,
					file.getName()));
		}
	}

	protected void viewDocument(String path, String name) {
		Intent intent = new Intent(this, ViewDocumentActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("name", name);
		startActivity(intent);
	}

	@Override
	protected void onServiceReady(int serviceToken) {

		// Only service token 1 is handled. If reading the account fails, currentAccount keeps its
		// earlier value.
		switch (serviceToken) {
		case 1:
			try {
				currentAccount = accountService.getCurrentAccount();
			} catch (RemoteException e) {
				Logger.error("FileBrowserBasicActivity", "get current account failed", e);
			}
			break;
		default:
			break;
		}
	}

	protected void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	protected void setOperationState(int state) {
		this.operationState = state;
	}

	protected void updateProgress(int progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}

	/**
	 * 获取指定文件对应的ContentType
	 * 
	 * @param file
	 * @return
	 */
	private String getMimeType(File file) {
		String fileExtension = FormatUtils.getFileExtension(file.getName());
		String mimeType = "*/*";
		if (!TextUtils.isEmpty(fileExtension)) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileExtension);
			if (TextUtils.isEmpty(mimeType)) {
				mimeType = "*/*";
			}
		}
		return mimeType;
	}

	void handleFileOperation(int action, String fullPath) {
		// Both operations need the cache on external storage; without it, showStorageUnavailable is called and
		// nothing runs.
		if (!FormatUtils.isSdCardAvailable()) {
			showStorageUnavailable();
			return;
		}
		File file = CacheDirs.getInstance().getCacheFile(fullPath,
				this.getCurrentAccount());
		switch (action) {
		// Action 1 is download: an existing cached copy brings up the file-exists dialog (3)
		// instead of downloading again.
		case 1: {
			if (file.exists()) {
				showDialog(3);
			} else {
				downloadFile(this.currentPath, fullPath, file.getName());
			}
			break;
		}
		case 7: {
			if (file.exists()) {
				shareFile(file, this);
			} else {
				// When nothing is cached yet, the file is downloaded first and the send state
				// makes completion share it, not open it.
				downloadFileForOpen(currentPath, fullPath, file.getName());
				this.setOperationState(STATE_DOWNLOAD_FOR_SEND);
			}
			break;
		}
		default:
			break;
		}
	}

	void handleMenuAction(int action, String fullPath) {
		switch (action) {
		// Maps menu ids to dialogs or actions: 0 the delete dialog 2, 2 move, 4 the rename dialog
		// 8, 5 the share dialog 9, 6 a share link for fullPath. Other ids are ignored here.
		case 0:
			showDialog(2);
			break;
		case 2:
			moveSelectedFiles();
			break;
		case 4:
			showDialog(8);
			break;
		case 5:
			showDialog(9);
			break;
		case 6:
			createShareLink(fullPath, CacheDirs.getFileName(fullPath), null);
			break;
		default:
			break;
		}
	}

	/**
	 * 以内置文档查看器打开文件
	 * 
	 * @param path
	 */
	void openFile(String path) {
		if (!FormatUtils.isSdCardAvailable()) {
			showStorageUnavailable();
		} else {
			String webPath = path;
			viewDocument(webPath, CacheDirs.getFileName(path));
		}
	}

	/**
	 * 新建文件夹
	 * 
	 * @param currentPath
	 * @param folderPath
	 */

	void createFolder(String currentPath, final String folderPath) {
		try {
			// The new folder path is currentPath + "/" + the typed name, for example "/docs" and
			// "new" give "/docs/new". The result is reported under action 4 with the typed name.
			actionService.mkdirs(getCurrentAccount(), currentPath + "/"
					+ folderPath, new ICallback.Stub() {

				@Override
				public void done(Result result) throws RemoteException {
					prepareCallback(4, folderPath,
							result);
				}
			});
		} catch (Exception e) {
			Logger.error("FileBrowserBasicActivity", "create new folder failed", e);
			prepareCallback(4, folderPath, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
		// The row's cursor is wrapped as a KssFile so the menu can read its path, name and type.
		Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
		KssFile file = new KssFile(cursor);

		showFileMenu(view.findViewById(R.id.file_multi_operation), file);
		// Returning true consumes the long click so no click follows it.
		return true;
	}

	private void dismissOpeningProgress() {
		if (this.progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showOpeningProgress(String name, int id) {
		// Any earlier opening dialog is closed first, so only one is ever held in progressDialog.
		dismissOpeningProgress();
		progressDialog = new SybedorProgressDialog(this, name,
				getString(R.string.opening));
		// The maximum is 100 because updateProgress passes a percentage.
		progressDialog.setMax(100);
		progressDialog.setCancelable(true);
		// Cancelling passes the download task id and name to the listener.
		progressDialog.setOnCancelListener(new CancelDownloadListener(
				this, id, name));
		progressDialog.show();
	}

	public void showFileMenu(View v, KssFile file) {
		// No menu is shown for a missing or hidden anchor or a null file. Without a network,
		// showNetworkUnavailable is called instead.
		if (v == null || !v.isShown() || file == null) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showNetworkUnavailable();
			return;
		}
		// fileType is stored here for later use by the rename dialog, after showFileMenu has
		// returned.
		fileType = file.getInt("type");
		if (popupMenu == null) {
			popupMenu = new FileOperationMenu(this);
		} else {
			popupMenu.clearItems();
			popupMenu.dismiss();
		}
		// The selection is reset to just this file and the state to normal, so later menu and
		// dialog actions act on this file only.
		clearSelectedPaths();
		this.addSelectedPath(file.getPath());
		setOperationState(STATE_NORMAL);

		popupMenu.addItem(new ActionMenuItem(this,
				R.drawable.icon_download,
				R.string.download, 1));
		// The ids added here match handleMenuAction (0, 2, 4, 5, 6) and handleFileOperation (1,
		// 7); id 3 is in neither. Download is always listed, and the built-in open only for type 1
		// files it can open.
		if (fileType == 1
				&& FileIconHelper.isOpenableBySybedor(file.getString("name"))) {
			popupMenu.addItem(new ActionMenuItem(this,
					R.drawable.icon_sybedor_open,
					R.string.open_by_sybedor,
					3));
		}
		// Under the share root only download and open are offered; rename, share, move and delete
		// are left out.
		if (!(currentPath.startsWith(KssFolder.getShareRoot()))) {
			popupMenu.addItem(new ActionMenuItem(this,
					R.drawable.icon_rename,
					R.string.rename, 4));
			if (fileType == 0) {
				popupMenu.addItem(new ActionMenuItem(this,
						R.drawable.icon_action_sybedor_share,
						R.string.file_option_share, 5));
			}
			if (fileType == 1) {
				popupMenu.addItem(new ActionMenuItem(this,
						R.drawable.icon_sharelink, R.string.share_link,
						6));
				popupMenu.addItem(new ActionMenuItem(this,
						R.drawable.icon_share_to_others, R.string.shared_to_others,
						7));
			}
			popupMenu.addItem(new ActionMenuItem(this,
					R.drawable.icon_move, R.string.cut,
					2));
			popupMenu.addItem(new ActionMenuItem(this,
					R.drawable.icon_delete, R.string.delete,
					0));
		}

		popupMenu.setListener(menuItemListener);
		popupMenu.show(v);
	}

	public void moveSelectedFiles() {
		onPostInit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 1 new folder, 2 delete, 3 file exists, 4 download confirm, 5 exit share, 6
		// multi-delete, 7 changed file, 8 rename, 9 share to mail. Unknown ids go to the
		// superclass.
		switch (id) {
		case 1: {
			return createNewFolderDialog();
		}
		case 2: {
			return createDeleteDialog();
		}
		case 3: {
			return createFileExistsDialog();
		}
		case 4: {
			return createDownloadConfirmDialog();
		}
		case 5: {
			return createExitShareDialog();
		}
		case 6: {
			return createDeleteMultiDialog();
		}
		case 7: {
			return createOpenChangedFileDialog();
		}
		case 8: {
			return createRenameDialog();
		}
		case 9: {
			return createShareDialog();
		}
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	private Dialog createNewFolderDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.create_new_folder_layout, null);
		return new DialogBuilder(this)
				.setTitle(R.string.create_new_folder)
				.setView(v)
				.setPositiveButton(R.string.confirm,
						new NewFolderListener(this, v))
				.setNegativeButton(R.string.cancel, null).create();
	}

	private Dialog createDeleteDialog() {
		return new DialogBuilder(this)
				.setTitle(R.string.delete)
				.setMessage(getString(R.string.delete_confirm_message))
				.setPositiveButton(R.string.text_ok, new DeleteItemListener(this))
				.setNegativeButton(R.string.cancel, null).create();
	}

	private Dialog createFileExistsDialog() {
		return new DialogBuilder(this)
				.setTitle(R.string.file_already_exist_dlg_title)
				.setMessage(getString(R.string.file_already_exist_dlg_message))
				.setPositiveButton(R.string.confirm,
						new ItemActionListener(this))
				.setNegativeButton(R.string.cancel, null).create();
	}

	private Dialog createDownloadConfirmDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.singletextview, null);
		((TextView) contentView.findViewById(R.id.comment))
				.setText(getString(R.string.file_need_download_to_open));

		return new DialogBuilder(this)
				.setTitle(R.string.download_file_dlg_title)
				.setView(contentView)
				.setPositiveButton(R.string.download_and_open,
						new ConfirmCreateListener(this))
				.setNegativeButton(R.string.cancel, null).create();
	}

	private Dialog createExitShareDialog() {
		return new DialogBuilder(this)
				.setTitle(R.string.exit_share_title)
				.setMessage(R.string.message_exit_share)
				.setPositiveButton(R.string.text_ok, new CancelClickListener(this))
				.setNegativeButton(R.string.text_cancel, null).create();
	}

	private Dialog createDeleteMultiDialog() {
		return new DialogBuilder(this)
				.setTitle(R.string.delete_multi_files)
				.setMessage(
						getString(R.string.delete_multi_files_confirm_message,
								getSelectedPaths().size()))
				.setPositiveButton(R.string.text_ok, new DeleteConfirmListener(this))
				.setNegativeButton(R.string.cancel, null).create();
	}

	private Dialog createOpenChangedFileDialog() {
		return new DialogBuilder(this)
				.setTitle(R.string.open_changed_file_title)
				.setMessage(getString(R.string.open_changed_file_message))
				.setPositiveButton(R.string.download,
						new ConfirmSaveListener(this))
				.setNegativeButton(R.string.upload,
						new UploadListener(this))
				.setNeutralButton(getString(R.string.directly_open_file),
						new CopyConfirmListener(this)).create();
	}

	private Dialog createRenameDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.rename_layout, null);
		EditText rename = (EditText) v.findViewById(R.id.new_name);
		return new DialogBuilder(this).setTitle(getString(R.string.rename))
				.setView(v)
				.setPositiveButton(R.string.text_ok, new RenameListener(this, rename))
				.setNegativeButton(R.string.cancel, null).create();
	}

	private Dialog createShareDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The new-folder layout is reused with a different prompt, which is why onPrepareDialog
		// case 9 clears its new_folder_name field.
		View contentView = inflater.inflate(R.layout.create_new_folder_layout,
				null);
		((TextView) contentView.findViewById(R.id.message))
				.setText(R.string.input_friend_mail);

		return new DialogBuilder(this)
				.setTitle(R.string.shared_by_sybedor)
				.setView(contentView)
				.setPositiveButton(R.string.confirm,
						new ShareToMailListener(this, contentView))
				.setNegativeButton(R.string.cancel, null).create();
	}

	Handler stateHandler = new StateHandler(this);

	void onLocalFileResult(int action, Intent intent) {
		// Rebuilds the local path from the broadcast's folder and file name and resolves it under
		// the cache. Its absolute path is then compared with the first selected path to decide
		// whether this transfer is the one the user is waiting for.
		String path = intent.getStringExtra("local_path") + "/"
				+ intent.getStringExtra("file_name");
		File file = CacheDirs.getInstance().getRelativeFile(path,
				currentAccount);
		String parent = "";
		if (file != null) {
			parent = file.getAbsolutePath();
		}
		// With nothing selected this is "", which does not equal a non-empty resolved path.
		String name = getFirstSelectedPath();
		switch (action) {
		case TransItem.STATUS_RUNNING: {
			handleDownloadProgress(parent, name, intent);
			break;
		}
		case TransItem.STATUS_SUCCEED: {
			refreshAfterDownload(parent, name, intent);
			break;
		}
		// Any other status closes the opening dialog if it belongs to the selected file.
		default: {
			if (LangUtils.equals(name, parent)) {
				dismissOpeningProgress();
			}
			break;
		}
		}
	}

	private void refreshAfterDownload(String parent, String name, Intent intent) {
		if (!TextUtils.isEmpty(parent)) {
			File tmpFile = new File(parent);
			// The list is refreshed only when the finished file sits directly in the folder being
			// shown; opening or sharing needs that as well as a match with the selection.
			String tmpPath = tmpFile.getParent();
			if (LangUtils.equals(currentPath, tmpPath)) {
				refreshAdapter();
				if (LangUtils.equals(name, parent)) {
					// operationState decides whether the file is opened or shared; in STATE_NORMAL
					// openLocalFile does nothing.
					openLocalFile(operationState, name);
					dismissOpeningProgress();
				}
			}
		}
	}

	private void handleDownloadProgress(String parent, String name, Intent intent) {
		if (LangUtils.equals(name, parent)) {
			if (operationState == STATE_DOWNLOAD_FOR_OPEN
					|| operationState == STATE_DOWNLOAD_FOR_SEND) {
				long totalSize = intent.getLongExtra(
						"size", 0);
				long downloadSize = intent.getLongExtra(
						"cursize", 0);
				// A zero total would mean dividing by zero, so no progress is set until the size
				// is known.
				if (totalSize != 0) {
					// For size 2000 and cursize 500 this gives 500/2000*100 = 25 percent.
					updateProgress((int) ((float) downloadSize / totalSize * 100));
				}
			}
		}
	}

	/**
	 * 在不同的操作类型下，根据具体文件打开该文件
	 * 
	 * @param action
	 *            操作类型 打开、分享
	 * @param name
	 *            待打开或待分享的本地文件
	 */
	private void openLocalFile(int action, String name) {
		File file = CacheDirs.getInstance().getCacheFile(name, currentAccount);
		// Acts only if the cached path is an existing regular file; a missing file or a directory
		// is skipped silently.
		if (file.isFile()) {
			switch (action) {
			case STATE_DOWNLOAD_FOR_OPEN: {
				try {
					openFileWithIntent(file, this);
				} catch (Exception e) {
					Logger.error(tag, "open or send file failed", e);
				}
				break;
			}
			case STATE_DOWNLOAD_FOR_SEND: {
				try {
					shareFile(file, this);
				} catch (Exception e) {
					Logger.error(tag, "open or send file failed", e);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1: {
			EditText et = (EditText) dialog.findViewById(R.id.new_folder_name);
			// Each time, the field is reset to the default name and fully selected, because
			// managed dialogs are created once and then reused.
			et.setText(R.string.create_new_folder);
			et.setSelection(0, et.getEditableText().length());

			// Removing first keeps only one message 300 queued when the dialog is prepared again
			// quickly.
			inputHandler.removeMessages(300);
			Message msg = inputHandler
					.obtainMessage(300);
			inputHandler.sendMessageDelayed(msg, 200);
			break;
		}
		case 8: {
			String oldName = CacheDirs.getFileName(getFirstSelectedPath());
			EditText rename = (EditText) dialog.findViewById(R.id.new_name);
			rename.setText(oldName);
			rename.requestFocusFromTouch();
			// Folders (fileType 0) select the whole name. Otherwise "report.pdf" selects "report"
			// (0 to 6), ".bashrc" only places the cursor at 0, and "README" selects all.
			if (oldName != null) {
				if (fileType == 0) {
					rename.setSelection(0, oldName.length());
				} else {
					int dot = oldName.lastIndexOf(".");
					if (dot > 0) {
						rename.setSelection(0, dot);
					} else if (dot == 0) {
						rename.setSelection(0);
					} else {
						rename.setSelection(0, oldName.length());
					}
				}

				inputHandler
						.removeMessages(300);
				Message msg = inputHandler
						.obtainMessage(300);
				inputHandler.sendMessageDelayed(msg, 200);
			} else {
				return;
			}
			break;
		}
		case 9: {
			EditText sharePath = (EditText) dialog
					.findViewById(R.id.new_folder_name);
			// Clears the address typed last time, since the reused dialog still holds it.
			sharePath.setText("");
			inputHandler.removeMessages(300);
			Message msg = inputHandler
					.obtainMessage(300);
			inputHandler.sendMessageDelayed(msg, 200);
			break;
		}
		// The count is recomputed here because the message set in onCreateDialog would still show
		// the size from the first time the dialog was shown.
		case 6: {
			((SybedorDialog) dialog)
					.setMessage(getString(
							R.string.delete_multi_files_confirm_message,
							getSelectedPaths().size()));
			break;
		}
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the selection and mode stored by onSaveInstanceState under the same keys.
		this.selectedPaths = savedInstanceState
				.getStringArrayList(KEY_RESTORE_SELECTED_FILE);

		this.mode = (SelectMode) savedInstanceState
				.getSerializable(KEY_RESTORE_CURRENNT_MODLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The list holds only the String paths added by addSelectedPath, as putStringArrayList
		// expects.
		outState.putStringArrayList(KEY_RESTORE_SELECTED_FILE,
				selectedPaths);
		outState.putSerializable(KEY_RESTORE_CURRENNT_MODLE, mode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter != null) {
			// The provider is told whether the list is idle or moving. The adapter is told it is
			// scrolling while touch scrolling or flinging, and told it stopped when idle.
			String action = (scrollState == SCROLL_STATE_IDLE) ? "status_idle"
					: "status_busy";
			// The provider is told on every scroll state change, before the adapter state is
			// updated.
			KssProvider.callProvider(getContentResolver(),
					KssProvider.getCallUri(), action, null, null);

			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE: {
				adapter.setScrolling(false);
				break;
			}
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// $FALL-THROUGH$
			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.setScrolling(true);
				break;
			default:
				break;
			}
		}
	}

}
