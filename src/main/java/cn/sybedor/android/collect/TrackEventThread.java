/*
 * Background thread that creates the shared AnalysisHelper on first use and queues one event. This
 * keeps the disk and network work of addEvent off the caller's thread.
 */
package cn.sybedor.android.collect;

import android.content.Context;

final class TrackEventThread extends Thread {
    final Context context;
    /**
     * Passed on to buildPayload; null leaves out the username field.
     */
    final String identify;
    
    TrackEventThread(Context context, String identify) {
        super();
        this.context = context;
        this.identify = identify;
    }
    
    @Override
    public void run() {
        if (AnalyticsTracker.helper == null) {
            AnalyticsTracker.helper = new AnalysisHelper(context);
        }
        AnalyticsTracker.helper.addEvent(identify);
    }
}
