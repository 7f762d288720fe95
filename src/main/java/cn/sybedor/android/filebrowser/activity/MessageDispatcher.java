package cn.sybedor.android.filebrowser.activity;

import android.os.Handler;
import android.os.Message;

class MessageDispatcher extends Handler {
	final FileBrowserBasicActivity browser;
	
	MessageDispatcher(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}
	
	/**
	 * Calls the result handler for each code from 1 to 11.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			FileBrowserBasicActivity.handleResultMessage(browser, msg);
			break;
		case 2:
			FileBrowserBasicActivity.handleAddTaskResult(browser, msg);
			break;
		case 3:
			FileBrowserBasicActivity.handleNoticeResult(browser, msg);
			break;
		case 4:
			FileBrowserBasicActivity.handleNewFolderResult(browser, msg);
			break;
		case 5:
			FileBrowserBasicActivity.handleDeleteResult(browser, msg);
			break;
		case 6:
			FileBrowserBasicActivity.handleNoOpResult(browser, msg);
			break;
		case 7:
			FileBrowserBasicActivity.handleDownloadResult(browser, msg);
			break;
		case 8:
			browser.handleWebOpenResult(msg);
			break;
		case 9:
			browser.handleRenameResult(msg);
			break;
		case 10:
			browser.handleShareResult(msg);
			break;
		case 11:
			browser.handleDownloadLinkResult(msg);
			break;
		}
		// Runs after every message, including codes with no case.
		browser.refreshAdapter();
	}
}
