/*
 * Runs KssActionService actions one at a time on the given looper. Message 0 asks the service for
 * the next queued action message and sends it. Messages 1–9 run through doAction and then queue a
 * fresh 0, so the queue drains until nextAction returns null.
 */
package cn.sybedor.android.kss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sybedor.log.Logger;

class ActionHandler extends Handler {
	final KssActionService service;
	
	public ActionHandler(KssActionService service, Looper loop) {
		super(loop);
		this.service = service;
	}
	
	public void handleMessage(Message msg) {
		// 0 takes the next queued action, 1-9 run an action
		switch (msg.what) {
		case 0 : {
			Message nextMsg = service.nextAction();
			if(nextMsg != null) {
				sendMessage(nextMsg);
			}
			break;
		}
		case 1 :
		case 2 :
		case 3 :
		case 4 :
		case 5 :
		case 6 :
		case 7 :
		case 8 :
		case 9 : {
			try {
				service.doAction(msg, false);
			} catch (Exception e) {
				Logger.error("KssActionService", "Meet excrption", e);
			}
			// Pending 0 messages are removed first so only one pull is queued. Exceptions are only
			// logged so the chain keeps going.
			removeMessages(0);
			sendEmptyMessage(0);
			break;
		}
		default : 
			super.handleMessage(msg);
		}
	}
}
