/*
 * Confirm handler of the clear-cache dialog. It shows a progress dialog and clears the cache on a
 * background ClearCacheThread so the UI thread stays free. ClearCacheFinisher later closes the
 * dialog.
 */
package cn.sybedor.android.setting;

import android.content.DialogInterface;

import cn.sybedor.skyworth.R;

class ClearCacheListener implements
		android.content.DialogInterface.OnClickListener {
	final SettingActivity activity;

	ClearCacheListener(SettingActivity params) {
		activity = params;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showProgressDialog(R.string.clearing);
		Thread t = new ClearCacheThread(this);
		t.start();
	}
}
