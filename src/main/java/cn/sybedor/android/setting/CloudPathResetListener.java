/*
 * Cancel handler of the cloud-path dialog. When no upload folder name is stored under
 * "picture_remote_name", it stores an empty string; an existing name is left unchanged.
 */
package cn.sybedor.android.setting;

import android.content.DialogInterface;

import cn.sybedor.android.utils.AccountSession;

class CloudPathResetListener implements android.content.DialogInterface.OnClickListener {
	final SettingActivity activity;
	final AccountSession preferences;
	CloudPathResetListener(SettingActivity params, AccountSession pre) {
		activity = params;
		preferences = pre;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// After this the key always holds a value, so a later lookup with a null default returns
		// "" instead of null. SettingActivity shows the default path text for both.
		if (preferences.getString("picture_remote_name",
				null) == null) {
			preferences.edit()
					.putString("picture_remote_name", "")
					.commit();
		}
	}
}
