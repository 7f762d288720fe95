/*
 * Runnable that is posted to the UI thread and shows a toast saying that no newer version is
 * available.
 */
package cn.sybedor.android.setting;

import cn.sybedor.skyworth.R;

class NoUpgradeNotifier implements Runnable {
	final UpdateCheckListener listener;

	NoUpgradeNotifier(UpdateCheckListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.showToast(listener.activity.getString(R.string.no_upgrade));
	}
}
