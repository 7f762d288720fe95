/*
 * Only message 1 does anything: it clears LockUtil.skipLock so the next resume may show the lock;
 * other codes are ignored.
 */
package cn.sybedor.android.lock;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1, sent 5 s after an activity pauses, marks the app as left long enough for the lock
 * screen to show on the next resume; lockIfNeeded removes it when the app comes back sooner.
 */
class LockTimeoutHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			LockUtil.skipLock = false;
			break;
		}
	}
}
