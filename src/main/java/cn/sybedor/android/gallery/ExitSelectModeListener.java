/*
 * Acts only through GalleryItemActivity.setSelectMode; the dialog and the button index are
 * ignored.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

/**
 * Any button press leaves selection mode in the item activity.
 */
class ExitSelectModeListener implements DialogInterface.OnClickListener{
final GalleryItemActivity activity;
	
	ExitSelectModeListener(GalleryItemActivity act){
		activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setSelectMode(false);
	}

}
