/*
 * Forwards transfer broadcasts of download type to the browser's onLocalFileResult, together with
 * their status code; any other task type is ignored.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.android.kss.TransItem;

class TaskReceiver extends BroadcastReceiver {
	final FileBrowserBasicActivity browser;
	
	TaskReceiver(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras default to success and to download, so an intent with neither extra is
		// forwarded as a successful download.
		final int error = intent.getIntExtra(
				"status", TransItem.STATUS_SUCCEED);
		final int type = intent.getIntExtra(
				"task_type", TransItem.TASK_DOWNLOAD);
		switch(type) {
		case TransItem.TASK_DOWNLOAD:
			browser.onLocalFileResult(error, intent);
			break;
		}
	}

}
