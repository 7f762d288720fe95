package cn.sybedor.android.collect;

import android.content.Context;

final class TrackEventThread extends Thread {
    final Context context;
    final String event;
    
    TrackEventThread(Context context, String event) {
        super();
        this.context = context;
        this.event = event;
    }
    
    @Override
    public void run() {
        if (AnalyticsTracker.helper == null) {
            AnalyticsTracker.helper = new AnalysisHelper(context);
        }
        AnalyticsTracker.helper.addEvent(event);
    }
}
