/*
 * Stores the trans service proxy in the activity's transService field when binding connects,
 * clears it on disconnect, and reports readiness with flag 8.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.sybedor.android.kss.ITransService;

class TransServiceConnection implements ServiceConnection {

    final BasicActivity activity;

    TransServiceConnection(BasicActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.transService = ITransService.Stub.asInterface(service);
        // Readiness goes through the handler queue after the field is set, never from inside this
        // callback.
        activity.handler.post(new TransConnectedTask(this));
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.transService = null;
    }
}
