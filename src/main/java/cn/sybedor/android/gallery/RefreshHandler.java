/*
 * Throttles adapter refreshes. Each message 2 either refreshes the owning adapter at once or is
 * replaced by one delayed message that fires when a second has passed since the last refresh.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {

    final ImageViewAdapter owner;

    /**
     * Starts at 0, so the first message always refreshes at once.
     */
    private long lastNotifyTime = 0;

    RefreshHandler(ImageViewAdapter owner) {
        this.owner = owner;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2:
            // Refresh the adapter at most once per second
            long current = System.currentTimeMillis();
            // For example, with the last refresh at t=0 and a message at t=400, the interval is
            // 400. Pending 2s are removed and one is reposted 600 ms later. At t=1000 the interval
            // is 1000, so the adapter refreshes.
            long interval = current - lastNotifyTime;
            if (interval < 1000) {
                removeMessages(2);
                sendEmptyMessageDelayed(2, 1000 - interval);
                break;
            }

            lastNotifyTime = current;
            owner.notifyDataSetChanged();
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
    
}
