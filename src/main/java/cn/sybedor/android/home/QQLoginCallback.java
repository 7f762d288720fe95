/*
 * Listener that turns the tauth result into an account login within the QQLoginHelper flow and
 * forwards errors to the helper.
 */
package cn.sybedor.android.home;

import android.os.RemoteException;

import cn.sybedor.android.SybedorApplication;

class QQLoginCallback implements com.tencent.tauth.b.d {
	final QQLoginReceiver receiver;
	final String token;
	
	QQLoginCallback(QQLoginReceiver receiver, String token) {
		this.receiver = receiver;
		this.token = token;
	}
	
	@Override
	public void a(int pErrCode, String pErrMsg) {
		receiver.helper.notifyError(pErrCode, pErrMsg);
	}

	@Override
	public void a(Object pCompleteResult) {
		final String openId = ((com.tencent.tauth.a.a_2)pCompleteResult).a();
		// For example, an id "AbC1" becomes the account name "abc1[QQ]", and the outcome of the
		// login reaches the helper's callback.
		final String accountName = openId.toLowerCase() + "[QQ]";
		try {
			SybedorApplication.getInstance().getAccountService().loginByQQ(
					accountName, token, openId, true, receiver.helper.callback);
		} catch (RemoteException e) {
			// A RemoteException from the account service is reported with code 0 and the
			// exception's message.
			receiver.helper.notifyError(0, e.getMessage());
		}
	}
}
