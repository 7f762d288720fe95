/*
 * Handles the OK button of the folder name dialog. The typed text is trimmed and checked with
 * StringUtils.isValidFileName. A valid name is committed under picture_remote_name and shown
 * through updateCloudPathInfo. Otherwise it is rejected with a toast and dialog 2 reopens so the
 * user can try again.
 */
package cn.sybedor.android.setting;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;

/**
 * OK button of the upload folder name dialog: saves a valid name and shows it in the row.
 */
class CloudPathSaveListener implements android.content.DialogInterface.OnClickListener {
	final SettingActivity activity;
	final EditText nameInput;
	final AccountSession prefs;

	CloudPathSaveListener(SettingActivity activity, EditText nameInput, AccountSession prefs) {
		this.activity = activity;
		this.nameInput = nameInput;
		this.prefs = prefs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Trimming first means a name made only of spaces reaches the check empty.
		String name = nameInput.getText().toString().trim();
		if (StringUtils.isValidFileName(name)) {
			prefs.edit().putString("picture_remote_name", name).commit();
			activity.updateCloudPathInfo();
		} else {
			// Nothing is stored.
			activity.showToast(activity.getString(R.string.error_name_illegal));
			activity.showDialog(2);
		}
	}
}
