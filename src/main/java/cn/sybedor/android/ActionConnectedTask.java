/*
 * Posted once the action proxy is stored; it calls the activity's onServiceReady with flag 2.
 */
package cn.sybedor.android;

class ActionConnectedTask implements Runnable {
    final ActionServiceConnection connection;

    ActionConnectedTask(ActionServiceConnection connection) {
        this.connection = connection;
    }

    public void run() {
        connection.activity.onServiceReady(2);
    }
}
