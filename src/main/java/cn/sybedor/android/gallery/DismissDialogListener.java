/*
 * Dialog click listener with an empty body, so any effect of the button comes from the dialog
 * itself.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
final ImageViewActivity activity;
	
	DismissDialogListener(ImageViewActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which){}
}
