/*
 * Confirm-button listener for deleting the gallery's selected paths. It works only through fields
 * of GalleryItemActivity, which its deleteHandler reads once message 1 arrives.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;
import android.text.TextUtils;

class DeleteSelectedListener implements DialogInterface.OnClickListener{
	final GalleryItemActivity activity;
	
	DeleteSelectedListener(GalleryItemActivity act){
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing happens without a current account.
		if(TextUtils.isEmpty(activity.queryCurrentAccount())) return;
		
		// Clears the previous run's state and queues every selected path again, before message 1
		// starts the deletion.
		activity.deleteAborted = false;
		activity.failedCount = 0;
		activity.pendingPaths.clear();
		activity.pendingPaths.addAll(activity.getSelectedPaths());
		// pendingOpCount is fixed at the queue size at the moment the queue is filled.
		activity.pendingOpCount = activity.pendingPaths.size();
		
		activity.deleteHandler.sendEmptyMessage(1);
	}
}
