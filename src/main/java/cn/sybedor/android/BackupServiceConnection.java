/*
 * Stores the backup service proxy in the activity's backupService field when binding connects,
 * clears it on disconnect, and reports readiness with flag 16.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.sybedor.android.kss.IBackupService;

class BackupServiceConnection implements ServiceConnection {

    final BasicActivity activity;

    BackupServiceConnection(BasicActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.backupService = IBackupService.Stub
                .asInterface(service);
        // Readiness goes through the handler queue after the field is set, never from inside this
        // callback.
        activity.handler.post(new BackupConnectedTask(this));
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.backupService = null;
    }
}
