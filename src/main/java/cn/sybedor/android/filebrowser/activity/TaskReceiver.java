package cn.sybedor.android.filebrowser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TaskReceiver extends BroadcastReceiver {
	final FileBrowserBasicActivity browser;
	
	TaskReceiver(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	/**
	 * Only task type 1 is handled; other types are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status defaults to 1406.
		final int error = intent.getIntExtra(
				"status", 1406);
		// A missing task type defaults to 1, so it is handled as a local file result.
		final int type = intent.getIntExtra(
				"task_type", 1);
		switch(type) {
		case 1:
			browser.onLocalFileResult(error, intent);
			break;
		}
	}

}
