/*
 * Dialog click listener that starts deleting the activity's current file for whichever button it
 * is attached to.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
final ImageViewActivity activity;
	
	ConfirmDialogListener(ImageViewActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.deleteFile();
	}
}
