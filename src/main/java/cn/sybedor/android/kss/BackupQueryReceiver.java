/*
 * Listens for a backup-item query broadcast. On state 1 it sends message 1 to the backup service's
 * handler and logs any error attached to the broadcast. Other states are only logged.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybedor.log.Logger;

class BackupQueryReceiver extends BroadcastReceiver {

	final KssBackupService service;
	
	BackupQueryReceiver(KssBackupService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry a data URI. Its query parameter named QUERY_BACKUPITEM must also
		// have the value QUERY_BACKUPITEM, and anything else is ignored.
		String action = intent.getData().getQueryParameter("QUERY_BACKUPITEM");
		if (TextUtils.isEmpty(action) 
				|| (!action.equals("QUERY_BACKUPITEM"))) {
            return;
        }
        Bundle data = intent.getExtras();
        // Extras are read without a null check, so a matching broadcast must carry a bundle.
        if (data.containsKey("state")) {
            Logger.info("KssBackupService", String.format("onReceive path querry state %d", data.getInt("state")));
            switch (data.getInt("state")) {
            case 1:
                service.getHandler().obtainMessage(1).sendToTarget();
                if (data.containsKey("error")) {
                	Logger.warn("KssBackupService", "refresh error ", (Throwable) data.getSerializable("error"));
                }
                break;
            default:
                break;
            }
        }
	}
}
