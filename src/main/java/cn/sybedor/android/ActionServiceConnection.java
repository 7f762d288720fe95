/*
 * Stores the action service proxy in the activity's actionService field when binding connects,
 * clears it on disconnect, and reports readiness with flag 2.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.sybedor.android.kss.IActionService;

class ActionServiceConnection implements ServiceConnection {

    final BasicActivity activity;

    ActionServiceConnection(BasicActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.actionService = IActionService.Stub.asInterface(service);
        // Readiness goes through the handler queue after the field is set, never from inside this
        // callback.
        activity.handler.post(new ActionConnectedTask(this));
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.actionService = null;
    }
}
