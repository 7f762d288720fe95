/*
 * Posted when the reserved connection connects; it calls the activity's onServiceReady with flag
 * 4.
 */
package cn.sybedor.android;

class ReservedConnectedTask implements Runnable {
    final ReservedServiceConnection connection;

    ReservedConnectedTask(ReservedServiceConnection connection) {
        this.connection = connection;
    }

    public void run() {
        connection.activity.onServiceReady(4);
    }
}
