/*
 * Runs browser state updates on the handler's thread: code 100 refreshes the list, and 101, 102
 * and 103 are the sync started, finished and failed codes that SyncStateReceiver sends.
 */
package cn.sybedor.android.filebrowser.activity;

import android.os.Handler;
import android.os.Message;

class StateHandler extends Handler {
	final FileBrowserBasicActivity browser;
	
	StateHandler(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			browser.refreshAdapter();
			break;
		case 101:
			browser.onSyncStarted();
			break;
		case 102:
			browser.onSyncFinished();
			break;
		case 103:
			browser.onSyncFailed();
			break;
		// Unknown codes go to the base Handler.
		default:
			super.handleMessage(msg);
		}
	}
	
}
