/*
 * Runs on the UI thread after a log upload and always continues with sendFeedback. The log name is
 * recorded only on success, so a failed upload sends feedback with a null log name.
 */
package cn.sybedor.android.collect;

class LogUploadResultRunnable implements Runnable {
    final LogUploadCallback parent;
    final boolean success;
    final String message;

    LogUploadResultRunnable(LogUploadCallback parent,
            boolean success, String message) {
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        if (success) {
            parent.feedback.logName = message;
        }
        parent.activity.sendFeedback(parent.feedback);
    }
}
