/*
 * Throttles two adapter actions to once per second each, tracked by separate timestamps. Message 1
 * refreshes content via onDataChanged, and messages 2 and 3 redraw via notifyDataSetChanged.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;

class GalleryItemAdapterHandler extends Handler {

    	private long lastRefreshTime = 0;
    	private long lastNotifyTime = 0;
    	
    	final GalleryItemAdapter adapter;
	GalleryItemAdapterHandler(GalleryItemAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
        public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 1:
		long curTime = System.currentTimeMillis();
		long delt = curTime - lastRefreshTime;
		if (delt < 1000) {
		    removeMessages(1);
		    sendEmptyMessageDelayed(1, 1000 - delt);
		} else {
		    lastRefreshTime = curTime;
		    adapter.onDataChanged();
		}
		break;
	    case 2:
	    case 3:
		long curTime1 = System.currentTimeMillis();
		long delt1 = curTime1 - lastNotifyTime;
		// An early 2 or 3 becomes a single message 2 delayed to one second after the last redraw;
		// 250 ms after one, it runs 750 ms later.
		if (delt1 < 1000) {
		    removeMessages(2);
		    sendEmptyMessageDelayed(2, 1000 - delt1);
		} else {
		    lastNotifyTime = curTime1;
		    adapter.notifyDataSetChanged();
		}
		break;    
	    default:
		super.handleMessage(msg);
		break;
	    }
        }
}
