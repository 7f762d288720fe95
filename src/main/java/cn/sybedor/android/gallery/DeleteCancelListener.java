/*
 * When the delete progress dialog is cancelled, this only sets deleteAborted on the handler's
 * activity.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnCancelListener {
final GalleryItemHandler handler;
	
	DeleteCancelListener(GalleryItemHandler handler){
		this.handler = handler;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		handler.activity.deleteAborted = true;
	}
}
