/*
 * On confirmation, passes the first selected path to handleFileOperation with operation code 2.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

class CopyConfirmListener implements DialogInterface.OnClickListener {
	
	final FileBrowserBasicActivity browser;
	
	CopyConfirmListener(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String path = browser.getFirstSelectedPath();
		browser.handleFileOperation(2, path);
	}

}
