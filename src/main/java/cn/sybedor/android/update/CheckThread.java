/*
 * Thread that runs UpdateChecker.performCheck, so the network request and the callback both happen
 * on this thread, not the caller's.
 */
package cn.sybedor.android.update;

import android.content.Context;

final class CheckThread extends Thread {
	
	final Context context;
	final UpdateCallback callback;
	final String sid;
	
	CheckThread(Context _context, String _sid, UpdateCallback _callback) {
		context = _context;
		sid = _sid;
		callback = _callback;
	}
	
	@Override
	public void run() {
		UpdateChecker.performCheck(context, sid, callback);
	}

}
