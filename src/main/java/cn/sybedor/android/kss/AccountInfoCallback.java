/*
 * Receives the outcome of an account-info request for one account. It writes the info into that
 * account's stored KssUser through the service's resolver and reports a Result to the optional
 * remote ICallback. onSuccess casts the payload and hands it to onInfoReceived; onFailure passes
 * only the error on.
 */
package cn.sybedor.android.kss;

import android.os.RemoteException;

import com.sybedor.client.ResultCallback;
import com.sybedor.client.model.AccountInfo;

class AccountInfoCallback implements ResultCallback {
	final KssAccountService service;
	final String account;
	final ICallback callback;
	
	AccountInfoCallback(KssAccountService service, String account
			, ICallback callback) {
		this.service = service;
		this.account = account;
		this.callback = callback;
	}
	
	public void onInfoReceived(AccountInfo info) {
		// The user is looked up before the null check. With null info the stored record is left as
		// is, and the callback still gets the stored info together with an error.
		KssUser user = KssUser.findByAccount(service.mResolver, account);
		if (info != null) {
			user.setInfo(info);
			user.commitChange(service.mResolver);
			if (callback != null) {
				Result result = new Result();
				result.setResult(user.getInfo());
				try {
					callback.done(result);
				} catch (RemoteException e) {
				}
			}
		} else if (callback != null) {
			Result result = new Result();
			result.setResult(user.getInfo());
			result.setError(new RuntimeException("Unknow why data not return."));
			try {
				callback.done(result);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onSuccess(Object r) {
		AccountInfo info = (AccountInfo) r;
		onInfoReceived(info);
	}

	@Override
	public void onFailure(Throwable e) {
		// With no callback a failure is dropped. Otherwise the Result carries only the error and
		// no result.
		if (callback != null) {
			Result result = new Result();
			result.setError(e);
			try {
				callback.done(result);
			} catch (RemoteException e1) {
			}
		}
	}
}
