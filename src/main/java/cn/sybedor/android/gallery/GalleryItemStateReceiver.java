/*
 * Mirrors the folder refresh state from broadcasts tagged QUERY_GALLERYITEM onto the activity's
 * refresh indicator. When a finished refresh carries an error, it toasts a failure and logs the
 * Throwable.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sybedor.skyworth.R;
import com.sybedor.log.Logger;

class GalleryItemStateReceiver extends BroadcastReceiver {
	final GalleryItemActivity activity;
	
	GalleryItemStateReceiver(GalleryItemActivity act){
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 // The tag comes from the data URI's query parameter and must equal its own name, or the
		 // broadcast is ignored.
		 String tag = intent.getData().getQueryParameter("QUERY_GALLERYITEM");
	    	 if (TextUtils.isEmpty(tag) || !tag.equals("QUERY_GALLERYITEM")) return;
	    	 // The indicator is cleared first, and only state 0 turns it back on.
	    	 activity.refreshAction.setRefreshing(false);
	    	 Bundle extras = intent.getExtras();
	    	 if (!extras.containsKey("state")) return;
	    	 int state = extras.getInt("state");
	    	 switch (state) {
	    	        case 0:
	    	            activity.refreshAction.setRefreshing(true);
	    	            break;
	    	    	case 1: 
	    	    	     activity.refreshAction.setRefreshing(false);
	    	    	     if (!extras.containsKey("error")){
	    	    		break;
	    	    	     }
	    	    	     Toast.makeText(activity, R.string.message_refresh_fail, Toast.LENGTH_LONG).show();
	    	    	     Throwable t = (Throwable) extras.getSerializable("error");
	    	    	     Logger.warn(activity.tag, "refresh error ",t);
	    	    	     break;
	    	    	}
	}

}
