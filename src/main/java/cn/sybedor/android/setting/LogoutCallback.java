/*
 * Receives the result of the remote logout and, without inspecting it, opens the login selection
 * screen, closes the progress dialog and finishes the settings activity.
 */
package cn.sybedor.android.setting;

import android.content.Intent;

import cn.sybedor.android.home.LoginSelectActivity;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class LogoutCallback extends ICallback.Stub {
	final LogoutListener listener;

	LogoutCallback(LogoutListener params) {
		listener = params;
	}

	@Override
	public void done(Result result) {
		Intent intent = new Intent(listener.activity, LoginSelectActivity.class);
		listener.activity.startActivity(intent);
		listener.activity.dismissProgressDialog();
		listener.activity.finish();
	}
}
