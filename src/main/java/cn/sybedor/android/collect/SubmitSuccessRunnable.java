/*
 * Shows the success toast, then finishes the feedback activity. SubmitThread posts it only after
 * the post completes without an exception.
 */
package cn.sybedor.android.collect;

import cn.sybedor.skyworth.R;

class SubmitSuccessRunnable implements Runnable {
    final SubmitThread submitThread;
    
    SubmitSuccessRunnable(SubmitThread submitThread) {
        this.submitThread = submitThread;
    }
    
    @Override
    public void run() {
        submitThread.activity.showToast(submitThread.activity.getString(R.string.submit_success));
        submitThread.activity.finish();
    }
}
