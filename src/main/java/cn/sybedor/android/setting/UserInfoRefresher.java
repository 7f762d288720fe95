/*
 * Runs on the UI thread with a result that had no error and applies its UserInfo to both the
 * user-info row and the bind-account row. The load-error text passed as the hint appears only if
 * the result holds no UserInfo.
 */
package cn.sybedor.android.setting;

import cn.sybedor.android.kss.Result;
import cn.sybedor.android.kss.UserInfo;
import cn.sybedor.skyworth.R;

class UserInfoRefresher implements Runnable {
	final Result result;
	final UserInfoCallback callback;

	UserInfoRefresher(UserInfoCallback params, Result result) {
		callback = params;
		this.result = result;
	}

	@Override
	public void run() {
		UserInfo uInfo = (UserInfo) result.getResult();
		callback.activity.updateUserInfoItem(uInfo, callback.activity.getString(R.string.load_err));
		callback.activity.updateBindAccountItem(uInfo);
	}
}
