/*
 * Dialog click listener whose body is empty; the button does only what the dialog does by itself.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
final ImageViewActivity activity;
	
	NoOpDialogListener(ImageViewActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
