/*
 * On confirmation, when a network is connected, discards the cached local copy of the first
 * selected file and downloads it again for opening; offline, it only shows the network message.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

import java.io.File;

import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.cache.CacheDirs;

class ConfirmSaveListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	
	ConfirmSaveListener(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (NetworkUtils.isConnected(browser)) {
			final String curPath = browser.getFirstSelectedPath();
			File deleteFile = CacheDirs.getInstance().getCacheFile(
					curPath, browser.currentAccount);
			// The cached copy is deleted first; if deleteLocalFile reports failure, no download
			// starts and the operation state stays as it was.
			if (browser.deleteLocalFile(deleteFile)) {
				final String filename = CacheDirs.getFileName(curPath);
				browser.downloadFileForOpen(browser.currentPath, curPath, filename);
				browser.setOperationState(2);			
			}
		} else {
			// Offline, nothing is deleted, so the cached copy stays on disk.
			browser.showNetworkUnavailable();
		}
	}
}
