/*
 * Shows the network-unavailable toast on the UI thread when SubmitThread's post throws an
 * IOException; the activity stays open.
 */
package cn.sybedor.android.collect;

import cn.sybedor.skyworth.R;

class NetworkUnavailableRunnable implements Runnable {
    final SubmitThread submitThread;
    
    NetworkUnavailableRunnable(SubmitThread submitThread) {
        this.submitThread = submitThread;
    }
    
    @Override
    public void run() {
        submitThread.activity.showToast(submitThread.activity.getString(R.string.network_unavailable));
    }
}
