/*
 * Reads both values when the button is clicked, not when the dialog was built, and hands them to
 * addDownloadTask.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

/**
 * Downloads the file now shown into the current download path.
 */
class DownloadConfirmListener implements DialogInterface.OnClickListener {
final ImageViewActivity activity;
	
	DownloadConfirmListener(ImageViewActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.addDownloadTask(activity.currentFile.getPath(), activity.downloadPath);
	}
}
