/*
 * On confirmation, passes the current folder, the first selected path and that path's file name to
 * downloadFileForOpen, then sets the browser's operation state to 2.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

import cn.sybedor.cache.CacheDirs;

class ConfirmCreateListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	
	ConfirmCreateListener(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String curPath = browser.getFirstSelectedPath();
		final String filename = CacheDirs.getFileName(curPath);
		browser.downloadFileForOpen(browser.currentPath, curPath, filename);
		browser.setOperationState(2);
	}

}
