/*
 * On confirmation, uploads the locally cached copy of the first selected file into the browser's
 * current folder; offline, it only shows the network message.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

import java.io.File;

import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.cache.CacheDirs;

class UploadListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	
	UploadListener(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// upload
		if (NetworkUtils.isConnected(browser)) {
			final String curPath = browser.getFirstSelectedPath();
			File cacheFile = CacheDirs.getInstance().getCacheFile(
					curPath, browser.currentAccount);
			// The upload gets the cache file's absolute local path, not the remote path held in
			// curPath.
			String fullPath = cacheFile.getAbsolutePath();
			browser.uploadFiles(browser.currentPath, new String[] { fullPath });
		} else {
			browser.showNetworkUnavailable();
		}
	}

}
