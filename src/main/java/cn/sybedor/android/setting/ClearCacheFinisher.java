/*
 * Runs on the UI thread after a cache clear ends, refreshing the shown cache size and then closing
 * the progress dialog.
 */
package cn.sybedor.android.setting;

class ClearCacheFinisher implements Runnable {
	final ClearCacheThread thread;

	ClearCacheFinisher(ClearCacheThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		thread.listener.activity.updateCacheSize();
		thread.listener.activity.dismissProgressDialog();
	}
}
