/*
 * Runnable that reports an unsuccessful sign-in on the home screen, based on the returned
 * SignInfo.
 */
package cn.sybedor.android.home;

import cn.sybedor.android.signin.SignInResultDialog;
import cn.sybedor.skyworth.R;

import com.sybedor.client.model.SignInfo;

class SignInResultTask implements Runnable {
	final HomeActivity activity;
	final SignInfo info;
	
	SignInResultTask(HomeActivity activity, SignInfo info) {
		this.activity = activity;
		this.info = info;
	}
	
	@Override
	public void run() {
		// A null info means no usable reply was received, so it gets the generic error toast.
		if(info == null) {
			//有其他错误
			activity.showToast(activity.getString(R.string.signin_error));
			return;
		}
		// Code -102 shows the already-signed-in dialog with no space value; every other code gets
		// the generic error toast.
		switch (info.code) {
		case -102:
			String title = activity.getString(R.string.already_signin);
			String desc = activity.getString(R.string.already_signin_description);
			new SignInResultDialog(activity, title, desc, null).show();
			break;
		default:
			activity.showToast(activity.getString(R.string.signin_error));
			break;
		}
	}
}
