/*
 * Handler that, on message 1, refreshes the transport activity's tabs, title and list in that
 * order; other messages get the default handling.
 */
package cn.sybedor.android.transport;

import android.os.Handler;
import android.os.Message;

class TransportHandler extends Handler {
	final TransportActivity activity ;
	
	TransportHandler(TransportActivity _activity){
		activity = _activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 1:
			activity.refreshTabs();
			activity.refreshTitle();
			activity.refreshList();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
