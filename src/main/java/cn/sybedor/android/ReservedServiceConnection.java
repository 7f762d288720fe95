/*
 * Posts a ready callback with flag 4 on connect without storing the binder; on disconnect it nulls
 * the activity's reservedConnection field rather than a service field.
 */
package cn.sybedor.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ReservedServiceConnection implements ServiceConnection {

    final BasicActivity activity;

    ReservedServiceConnection(BasicActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.handler.post(new ReservedConnectedTask(this));
    }

    public void onServiceDisconnected(ComponentName className) {
        activity.reservedConnection = null;
    }
}
