/*
 * Handler that turns each message whose what is 0 into a LogoActivity.tick call and ignores all
 * other messages.
 */
package cn.sybedor.android.home;

import android.os.Handler;
import android.os.Message;

class LogoHandler extends Handler {
	final LogoActivity activity;
	
	LogoHandler(LogoActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.tick();
			break;
		}
	}
}
