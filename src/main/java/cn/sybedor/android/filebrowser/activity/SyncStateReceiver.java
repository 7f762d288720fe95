/*
 * Turns sync broadcasts into StateHandler messages, but only for the folder the browser is
 * showing. State 0 posts sync started (101). Any other state posts finished (102) if there is no
 * error extra, or failed (103) if there is one.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.http.util.LangUtils;

import cn.sybedor.android.kss.KssFileQuery;

class SyncStateReceiver extends BroadcastReceiver {
	final FileBrowserBasicActivity browser;
	
	SyncStateReceiver(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String syncPath = KssFileQuery.uriToPath(intent.getData());
		// LangUtils.equals treats two nulls as equal; a broadcast for any other folder is ignored.
		if (LangUtils.equals(syncPath, browser.currentPath)) {
			// A missing state extra becomes -1 and is handled as an ended sync.
			int state = intent.getIntExtra("state", -1);
			switch (state){
			case 0:
				// Pending messages of a code are removed first, so at most one stays queued per
				// code and a burst of broadcasts gives one update.
				browser.stateHandler.removeMessages(101);
				browser.stateHandler.sendEmptyMessage(101);
				break;
			default:
				// Any state other than 0 lands here: the sync ended, with or without an error extra.
				if (intent.getSerializableExtra(
						"error") == null) {
					browser.stateHandler.removeMessages(102);
					browser.stateHandler.sendEmptyMessage(102);
				} else {
					browser.stateHandler.removeMessages(103);
					browser.stateHandler.sendEmptyMessage(103);
				}
				break;
			}
		}
	}

}
