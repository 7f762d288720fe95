/*
 * Receives the reply to the user-info request. On error it returns and leaves the row as
 * loadUserInfo set it; otherwise it posts UserInfoRefresher to the UI thread.
 */
package cn.sybedor.android.setting;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class UserInfoCallback extends ICallback.Stub {
	final SettingActivity activity;

	UserInfoCallback(SettingActivity params) {
		this.activity = params;
	}

	@Override
	public void done(Result result) {
		if (result.getError() != null)
			return;

		activity.runOnUiThread(new UserInfoRefresher(this, result));
	}
}
