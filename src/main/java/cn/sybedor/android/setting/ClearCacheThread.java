/*
 * Background thread that asks the account service to delete the current account's local user data,
 * then hands control back to the UI thread through ClearCacheFinisher.
 */
package cn.sybedor.android.setting;

import cn.sybedor.android.SybedorApplication;

class ClearCacheThread extends Thread {
	final ClearCacheListener listener;

	ClearCacheThread(ClearCacheListener params) {
		listener = params;
	}

	@Override
	public void run() {
		try {

			SybedorApplication application = SybedorApplication.getInstance();

			application.getAccountService().cleanUserData(listener.activity.queryCurrentAccount(), true);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is posted outside the try, so the progress dialog is closed and the size refreshed
		// even when the clear throws.
		listener.activity.runOnUiThread(new ClearCacheFinisher(this));
	}
}
