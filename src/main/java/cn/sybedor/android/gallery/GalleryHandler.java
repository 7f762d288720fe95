/*
 * Throttles GalleryAdapter refreshes so that message 1 runs onDataChanged at most once per second.
 * An early request is replaced by one delayed until a second has passed.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;

class GalleryHandler extends Handler {
	final GalleryAdapter adapter;
	private long lastRefreshTime;
	GalleryHandler(GalleryAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
        public void handleMessage(Message msg) {
	    switch (msg.what) {
		case 1:
		    // refresh at most once per second
		    long curTime = System.currentTimeMillis();
                    long delt = curTime - lastRefreshTime;
                    if(delt<1000){
                        removeMessages(1);
                        // For example, 300 ms after a refresh, pending requests are dropped and
                        // one is posted 700 ms later.
                        sendEmptyMessageDelayed(1, 1000-delt);
                    }else{
                	lastRefreshTime = curTime;
                	adapter.onDataChanged();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
}
