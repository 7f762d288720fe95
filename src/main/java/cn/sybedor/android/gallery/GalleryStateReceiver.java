/*
 * Mirrors the refresh state from broadcasts tagged QUERY_GALLERY onto the gallery activity's
 * action bar. State 0 shows refreshing, states 1 and 2 hide it, and other states change nothing.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

class GalleryStateReceiver extends BroadcastReceiver {
	final GalleryActivity activity;
	
	GalleryStateReceiver(GalleryActivity act){
		activity = act;
	}
	
	@Override
        public void onReceive(Context context, Intent intent) {
        	String tag = null;
    	    	// A missing data URI leaves tag null, which fails the equals check so the
    	    	// broadcast is ignored.
    	    	Uri data = intent.getData();
    	    	if (data != null) {
    	    		tag = data.getQueryParameter("QUERY_GALLERY");
    	    	}
    	    	if (!TextUtils.equals(tag, "QUERY_GALLERY")) return;
    	    	
    	 	Bundle extras = intent.getExtras();
    	 	// Broadcasts without a state extra are ignored.
    	 	if (!extras.containsKey("state")) return;
    	 	
    	 	int state = extras.getInt("state");
    	 	switch (state) {
    	    	case 0:
    	    	    activity.actionBar.setRefreshing(true);
    	    	    break;
    	    	case 1:
    	    	case 2:
    	    	     activity.actionBar.setRefreshing(false);
    	    	     if (extras.containsKey("error")){
    	    		// the error is not reported here
    	    	     }
    	    	     break;
    	    	}
        }
}
