/*
 * Drives the progress of a multi-file delete on the activity. Message 1 creates a progress dialog
 * once, sized to pendingOpCount, then shows it as cancelable and starts the first delete. Messages
 * 3 and 4 report a failed or finished file. Messages 5 and 6 close the dialog, leave select mode
 * and toast the number deleted.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sybedor.skyworth.R;
import cn.sybedor.widget.SybedorProgressDialog;

class GalleryItemHandler extends Handler{
final GalleryItemActivity activity;
	
	GalleryItemHandler(GalleryItemActivity act){
		activity = act;
	}
	
	@Override
        public void handleMessage(Message msg) {
	    
	    switch (msg.what) {
	    	case 1:
	    	    	if(activity.actionBarMenu == null){
	    	    		activity.actionBarMenu = new SybedorProgressDialog(activity, 
	    		    		    activity.getString(R.string.message_title_delete), 
	    		    		    activity.getString(R.string.message_delete_image_start));
	    	    		activity.actionBarMenu.setMax(activity.pendingOpCount);
	    	    	}
	    		activity.actionBarMenu.setCancelable(true);
	    		// Cancelling only sets deleteAborted through DeleteCancelListener.
	    		activity.actionBarMenu.setOnCancelListener(new DeleteCancelListener(this));
	    		activity.actionBarMenu.show();
	    		activity.deleteNextFile();
	    		break;
	    	case 5:
	    	    	if(activity.actionBarMenu != null) {
	    	    	    activity.actionBarMenu.dismiss();
	    	    	}
	    	    	activity.setSelectMode(false);
	    	    	// Successes are planned minus still pending minus failed, so 10 planned, 2
	    	    	// pending and 1 failed toasts 7.
	    	    	Toast.makeText(activity, activity.getString(R.string.message_file_deleted, activity.pendingOpCount - activity.pendingPaths.size() - activity.failedCount), Toast.LENGTH_LONG).show();
	    	    	break;
	    	case 3:
	    		// No break here, so a failure also falls into case 4 and advances the progress.
	    		activity.failedCount++;
	    	case 4:
	    	    	if(activity.actionBarMenu!=null){
	    	    		// Finished is derived from what is left in pendingPaths: 10 planned with 3
	    	    		// left sets progress 7 and a message of 7 of 10.
	    	    		int finished = activity.pendingOpCount - activity.pendingPaths.size();
		    		activity.actionBarMenu.setProgress(finished);
		    		String messageStr = activity.getString(R.string.message_delete_image_ongoing, 
					finished,activity.pendingOpCount);
		    		activity.actionBarMenu.setMessage(messageStr);
	    	    	}
	    	    	break;
	    	case 6:
	    	    	 if(activity.actionBarMenu != null) {
	    	    	    activity.actionBarMenu.dismiss();
	    	    	}
	    	    	activity.setSelectMode(false);
	    	    	Toast.makeText(activity, activity.getString(R.string.message_file_deleted, activity.pendingOpCount - activity.pendingPaths.size() - activity.failedCount), Toast.LENGTH_LONG).show();
	    	    	break;   
	    }
        }
}
