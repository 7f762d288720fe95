/*
 * Listens for sync state broadcasts. When one reports state 1 for the service's thumbnail sync
 * uri, it sets thumbnail sync state 2 if no error came with it, then calls syncThumb in both
 * cases. Any exception is logged, not rethrown.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sybedor.log.Logger;

import org.apache.http.util.LangUtils;

class ThumbSyncReceiver extends BroadcastReceiver {
	final KssThumbService service;
	
	ThumbSyncReceiver(KssThumbService s) {
		service = s;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        	Uri u = intent.getData();
        	int state = intent.getIntExtra("state", -1);
        	Throwable err = (Throwable) intent.getSerializableExtra("error");
        	if (state == 1 
        			&& LangUtils.equals(u, service.mSyncFileUri)) {
				if (err == null) {
					service.setThumbSyncState(2);
				}
				service.syncThumb();
        	}
        } catch(Throwable e) {
        	Logger.warn("KssThumbService", "Meet unscheduled exception", e);
        }
    }
	
}
