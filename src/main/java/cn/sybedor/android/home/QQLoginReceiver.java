/*
 * Broadcast receiver that shows the helper's progress dialog, reads the access_token extra and
 * passes it, together with a QQLoginCallback, to the tauth library.
 */
package cn.sybedor.android.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class QQLoginReceiver extends BroadcastReceiver {
	final QQLoginHelper helper;
	
	QQLoginReceiver(QQLoginHelper helper) {
		super();
		this.helper = helper;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		helper.showProgress();
		String token = intent.getExtras().getString("access_token");
		com.tencent.tauth.e.a(token, new QQLoginCallback(this, token));
	}
}
