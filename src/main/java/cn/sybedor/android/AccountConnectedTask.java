/*
 * Posted once the account proxy is stored; it calls the activity's onServiceReady with flag 1.
 */
package cn.sybedor.android;

class AccountConnectedTask implements Runnable {
    final AccountServiceConnection connection;

    AccountConnectedTask(AccountServiceConnection connection) {
        this.connection = connection;
    }

    public void run() {
        connection.activity.onServiceReady(1);
    }
}
