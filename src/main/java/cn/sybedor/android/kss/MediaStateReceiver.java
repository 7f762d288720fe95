/*
 * Reacts to storage media broadcasts for the backup service. An eject stops the backup unless
 * mStopServiceFlag is already set. A mount starts it only when there is a current API and a backup
 * config loader that reports enabled. Other actions are ignored.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class MediaStateReceiver extends BroadcastReceiver {

	final KssBackupService service;
	
	MediaStateReceiver(KssBackupService service) {
		super();
		this.service = service;
	}
	
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        if (TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT)) {
            if (!service.mStopServiceFlag) {
            	service._stopBackup();
            }
        } else if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)
                 && service.getCurrentApi() != null
        			&& service.mBackupConfigLoader != null
        				&& service.mBackupConfigLoader.isEnabled()) {
        	service._startBackup();
        }
    }
}
