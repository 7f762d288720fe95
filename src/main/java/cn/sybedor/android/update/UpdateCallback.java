/*
 * Receives the result of one update check: either a newer version or none.
 */
package cn.sybedor.android.update;

import com.sybedor.client.model.VersionInfo;

public interface UpdateCallback {
	void onUpdateAvailable(VersionInfo info);	
	void onNoUpdate();
}
