/*
 * Listener that forwards both callbacks to the LoginSelectActivity's UI thread. The
 * code-and-message overload posts AuthFailedRunnable, and the object overload posts
 * AuthSuccessRunnable.
 */
package cn.sybedor.android.home;

class QQAuthListener implements com.tencent.tauth.b.d {
	final LoginSelectActivity activity;
	
	QQAuthListener(LoginSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(int pErrCode, String pErrMsg) {
		this.activity.runOnUiThread(new AuthFailedRunnable(this));
	}

	@Override
	public void a(Object pCompleteResult) {
		this.activity.runOnUiThread(new AuthSuccessRunnable(this));
	}

}
