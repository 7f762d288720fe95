package cn.sybedor.android.gallery;

import android.content.DialogInterface;

/**
 * Deletes the file now shown, passing its path and the current download path.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
final ImageViewActivity activity;
	
	DeleteConfirmListener(ImageViewActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.deleteFile(activity.currentFile.getPath(), activity.downloadPath);
	}
}
