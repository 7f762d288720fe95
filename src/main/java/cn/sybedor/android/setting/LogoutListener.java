/*
 * Confirm handler of the logout dialog. It shows an exiting progress dialog and asks the account
 * service to log out the current account; LogoutCallback completes the flow when the service
 * answers.
 */
package cn.sybedor.android.setting;

import android.content.DialogInterface;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.skyworth.R;

import com.sybedor.log.Logger;

class LogoutListener implements DialogInterface.OnClickListener {
	final SettingActivity activity;

	LogoutListener(SettingActivity SettingActivity) {
		activity = SettingActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		try {
			activity.showProgressDialog(R.string.exiting);
			SybedorApplication.getInstance().getAccountService()
					.logout(activity.queryCurrentAccount(), new LogoutCallback(this));

		} catch (Exception e) {
			// Any exception from getting the service or from the call itself is only logged here.
			Logger.error("SettingActivity", "AccountService logout error", e);
		}
	}
}
