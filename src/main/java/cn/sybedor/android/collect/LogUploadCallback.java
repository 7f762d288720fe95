/*
 * Receives the log upload result and moves it onto the activity's UI thread. There,
 * LogUploadResultRunnable continues the submission with the same feedback object.
 */
package cn.sybedor.android.collect;

import com.sybedor.log.UploadCallback;

class LogUploadCallback implements UploadCallback {
    final FeedbackActivity activity;
    final FeedbackData feedback;
    
    LogUploadCallback(FeedbackActivity activity, FeedbackData feedback) {
        this.activity = activity;
        this.feedback = feedback;
    }
    
    @Override
    public void onUploaded(boolean isSuccess, String logName) {
        activity.runOnUiThread(new LogUploadResultRunnable(this, isSuccess, logName));
    }
}
