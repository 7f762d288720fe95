/*
 * Routes result messages to the browser: each code from 1 to 11 calls one matching result method.
 * After the switch, every message, even one with an unknown code, refreshes the adapter.
 */
package cn.sybedor.android.filebrowser.activity;

import android.os.Handler;
import android.os.Message;

class MessageDispatcher extends Handler {
	final FileBrowserBasicActivity browser;
	
	MessageDispatcher(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			browser.onDownloadForOpenResult(msg);
			break;
		case 2:
			browser.onAddTaskResult(msg);
			break;
		case 3:
			browser.onUnhandledResult(msg);
			break;
		case 4:
			browser.onNewFolderResult(msg);
			break;
		case 5:
			browser.onDeleteResult(msg);
			break;
		case 6:
			browser.onIgnoredResult(msg);
			break;
		case 7:
			browser.onMoveResult(msg);
			break;
		case 8:
			browser.onWebOpenResult(msg);
			break;
		case 9:
			browser.onRenameResult(msg);
			break;
		case 10:
			browser.onShareResult(msg);
			break;
		case 11:
			browser.onShareLinkResult(msg);
			break;
		}
		// Runs after the switch for every code, so a message with code 12 calls no result method
		// but still triggers refreshAdapter.
		browser.refreshAdapter();
	}
}
