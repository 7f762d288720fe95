/*
 * Serializes transfer actions on its looper. The service carries out codes 1001 to 1010, and then
 * a single 999 is queued, which fetches the next action and sends it if there is one.
 */
package cn.sybedor.android.kss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sybedor.log.Logger;

class TransActionHandler extends Handler {
	final KssTransService service;

	public TransActionHandler(KssTransService s, Looper looper) {
		super(looper);
		service = s;
	}

	@Override
	public void handleMessage(Message msg) {
		Logger.info("KssTransService", "ActionHandler " + msg.what);
		switch (msg.what) {
		case 999: {
			Message next = service.nextAction();
			if (next != null) {
				sendMessage(next);
			}
			break;
		}
		case 1001:
		case 1002:
		case 1003:
		case 1004:
		case 1005:
		case 1006:
		case 1007:
		case 1008:
		case 1009:
		case 1010: {
			service.doAction(msg);
			// Removing any pending 999 first keeps at most one queued, so several actions in a row
			// lead to only one fetch of the next action.
			removeMessages(999);
			sendEmptyMessage(999);
			break;
		}
		default:
			break;
		}
	}
}
