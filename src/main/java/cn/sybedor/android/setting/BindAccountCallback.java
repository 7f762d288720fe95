/*
 * Forwards the result of a remote bind-account call to the settings screen by posting it as
 * message 3 on the activity's handler5, where the reply is handled on the handler's thread.
 */
package cn.sybedor.android.setting;

import android.os.Message;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class BindAccountCallback extends ICallback.Stub {
	final BindAccountListener listener;

	BindAccountCallback(BindAccountListener params) {
		listener = params;
	}

	@Override
	public void done(Result result) {
		Message msg = listener.activity.handler5.obtainMessage();
		msg.what = 3;
		msg.obj = result;
		msg.sendToTarget();

	}
}
