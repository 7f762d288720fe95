/*
 * Cancel handler for a dialog: when the dialog is cancelled, it asks the browser's transfer
 * service to remove the task with the stored id for the current account.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.sybedor.log.Logger;

class CancelDownloadListener implements DialogInterface.OnCancelListener {
	final FileBrowserBasicActivity browser;
	final int taskId;
	final String path;
	
	CancelDownloadListener(FileBrowserBasicActivity browser, 
			int taskId, String path) {
		this.browser = browser;
		this.taskId = taskId;
		this.path = path;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		try {
			// removeTask is a remote call; if it throws RemoteException, the failure is only
			// logged and the user sees nothing.
			browser.transService.removeTask(
					true, browser.getCurrentAccount(), taskId, null);
		} catch (RemoteException e) {
			Logger.error("FileBrowserBasicActivity", "cancel direct download task failed", e);
		}
	}

}
