/*
 * Shows the submit-failed toast on the UI thread for any non-IO error from SubmitThread; the
 * activity stays open for a retry.
 */
package cn.sybedor.android.collect;

import cn.sybedor.skyworth.R;

class SubmitFailedRunnable implements Runnable {
    final SubmitThread submitThread;
    
    SubmitFailedRunnable(SubmitThread submitThread) {
        this.submitThread = submitThread;
    }
    
    @Override
    public void run() {
        submitThread.activity.showToast(submitThread.activity.getString(R.string.submit_failed));
    }
}
