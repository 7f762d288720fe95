/*
 * Posted once the backup proxy is stored; it calls the activity's onServiceReady with flag 16.
 */
package cn.sybedor.android;

class BackupConnectedTask implements Runnable {
    final BackupServiceConnection connection;

    BackupConnectedTask(BackupServiceConnection connection) {
        this.connection = connection;
    }

    public void run() {
        connection.activity.onServiceReady(16);
    }
}
