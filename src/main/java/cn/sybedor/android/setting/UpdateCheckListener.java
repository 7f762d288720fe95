/*
 * Receives the result of the version check started from the settings version row. Both outcomes
 * first close the progress dialog. With no update, a toast is posted to the UI thread; with an
 * available update, UpdateActivity is opened with the version info as the "extra_version" extra.
 */
package cn.sybedor.android.setting;

import android.content.Intent;

import cn.sybedor.android.update.UpdateActivity;
import cn.sybedor.android.update.UpdateCallback;

import com.sybedor.client.model.VersionInfo;

import java.io.Serializable;

class UpdateCheckListener implements UpdateCallback {
	final SettingActivity activity;

	UpdateCheckListener(SettingActivity SettingActivity) {
		activity = SettingActivity;
	}

	@Override
	public void onNoUpdate() {
		activity.dismissProgressDialog();
		activity.runOnUiThread(new NoUpgradeNotifier(this));
	}

	@Override
	public void onUpdateAvailable(VersionInfo versionInfo) {
		activity.dismissProgressDialog();
		
		final Intent intent = new Intent(activity, UpdateActivity.class);
		// The cast selects the Serializable overload of putExtra, and it throws at runtime if the
		// object is not Serializable.
		intent.putExtra("extra_version", (Serializable) versionInfo);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);

	}
}
