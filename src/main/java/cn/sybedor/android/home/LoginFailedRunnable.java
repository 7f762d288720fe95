/*
 * Runnable that reacts to a failed login on the LoginActivity by clearing the password field and
 * showing one of two failure toasts.
 */
package cn.sybedor.android.home;

import cn.sybedor.android.kss.Result;
import cn.sybedor.skyworth.R;

import com.sybedor.client.error.SybedorException;

class LoginFailedRunnable implements Runnable {
	final LoginCallback outer;
	final Result result;
	
	LoginFailedRunnable(LoginCallback outer, Result result) {
		this.outer = outer;
		this.result = result;
	}
	
	@Override
	public void run() {
		this.outer.activity.passwordEdit.setText("");
		final Throwable error = result.getError();
		
		// Only a SybedorException with error code 3 gets the descriptive message; any other error,
		// or no error at all, gets the generic one.
		if(error != null && error instanceof SybedorException
				&& ((SybedorException)error).getErrorCode() == 3) {
			this.outer.activity.showToastOnUiThread(this.outer.activity.getString(R.string.login_failed_description));
		} else {
		    this.outer.activity.showToastOnUiThread(this.outer.activity.getString(R.string.login_failed));
		}
	}
}
