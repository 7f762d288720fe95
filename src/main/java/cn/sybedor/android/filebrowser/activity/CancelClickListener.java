/*
 * A dialog button listener whose onClick has an empty body, so pressing the button runs no code of
 * its own.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	
	CancelClickListener(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
