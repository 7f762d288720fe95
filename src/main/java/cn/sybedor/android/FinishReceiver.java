/*
 * Finishes its activity on any broadcast it gets; BasicActivity registers it only for EXIT_ACTION,
 * which sendExitBroadcast sends.
 */
package cn.sybedor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishReceiver extends BroadcastReceiver {
    final BasicActivity activity;

    FinishReceiver(BasicActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        this.activity.finish();
    }
}
