/*
 * Update callback for LogoActivity that opens UpdateActivity with the VersionInfo when a newer
 * version is reported and does nothing otherwise.
 */
package cn.sybedor.android.home;

import android.content.Intent;

import cn.sybedor.android.update.UpdateActivity;
import cn.sybedor.android.update.UpdateCallback;

import com.sybedor.client.model.VersionInfo;

import java.io.Serializable;

class UpdateCheckListener implements UpdateCallback {
	final LogoActivity activity;
	
	UpdateCheckListener(LogoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onUpdateAvailable(VersionInfo versionInfo) {
		final Intent intent = new Intent(activity, UpdateActivity.class);
		// VersionInfo travels as a Serializable extra under extra_version, so it must implement
		// Serializable or this cast fails.
		intent.putExtra("extra_version", (Serializable) versionInfo);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	@Override
	public void onNoUpdate() {}
}
