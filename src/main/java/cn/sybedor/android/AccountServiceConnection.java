/*
 * Stores the account service proxy in the activity's accountService field when binding connects,
 * clears it on disconnect, and reports readiness with flag 1.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.sybedor.android.kss.IAccountService;

class AccountServiceConnection implements ServiceConnection {
    final BasicActivity activity;

    AccountServiceConnection(BasicActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.accountService = IAccountService.Stub.asInterface(service);
        // Readiness goes through the handler queue after the field is set, never from inside this
        // callback.
        activity.handler.post(new AccountConnectedTask(this));
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.accountService = null;
    }
}
