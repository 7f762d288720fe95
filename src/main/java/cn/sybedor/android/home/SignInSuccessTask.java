/*
 * Runnable that shows the sign-in success dialog with the amount of space gained.
 */
package cn.sybedor.android.home;

import cn.sybedor.android.signin.SignInResultDialog;
import cn.sybedor.skyworth.R;

import com.sybedor.client.model.SignInfo;

class SignInSuccessTask implements Runnable {
	final HomeActivity activity;
	final SignInfo info;
	
	SignInSuccessTask(HomeActivity activity, SignInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void run() {
		String title = activity.getString(R.string.signin_success);
		String description = activity.getString(R.string.signin_getspace_description);
		// The space is shown with an M suffix, so 50 becomes "50M"; info must not be null at this
		// point.
		String space = info.space + "M";
		new SignInResultDialog(activity, title, description, space)
				.show();
	}
}
