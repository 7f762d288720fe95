/*
 * Posted once the trans proxy is stored; it calls the activity's onServiceReady with flag 8.
 */
package cn.sybedor.android;

class TransConnectedTask implements Runnable {
    final TransServiceConnection connection;

    TransConnectedTask(TransServiceConnection connection) {
        this.connection = connection;
    }

    public void run() {
        connection.activity.onServiceReady(8);
    }
}
