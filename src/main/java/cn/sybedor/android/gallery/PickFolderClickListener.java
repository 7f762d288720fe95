/*
 * Opens the local file browser in download mode, starting at the activity's downloadPath. Its
 * result comes back to the activity with request code 100.
 */
package cn.sybedor.android.gallery;

import android.content.Intent;
import android.view.View;

import cn.sybedor.android.filebrowser.activity.FileAction;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;

class PickFolderClickListener implements View.OnClickListener {
final ImageViewActivity activity;
	
	PickFolderClickListener(ImageViewActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(View v) {
        	Intent intent = new Intent(activity,
        		LocalFileBrowserActivity.class);
        	intent.setAction(FileAction.ACTION_DOWNLOAD.toString());
        	intent.putExtra("default_path",activity.downloadPath);
        	activity.startActivityForResult(intent, 100);
	}
}
